// Stand-in for the host platform: the parameters of a report query.
package kd.bos.entity.report;

public class ReportQueryParam {
}
