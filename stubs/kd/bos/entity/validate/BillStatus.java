// Stand-in for the host platform: bill status codes; C is audited.
package kd.bos.entity.validate;

public enum BillStatus {
    C
}
