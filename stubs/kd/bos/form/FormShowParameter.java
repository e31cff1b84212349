// Stand-in for the host platform: what a form is opened with.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private final OpenStyle openStyle = new OpenStyle();
    private String formId;
    private Object pkId;
    private Map<String, Object> customParams;
    private OperationStatus status;

    /** Reads formId, pkId and customParams from the map. */
    @SuppressWarnings("unchecked")
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.formId = (String) map.get("formId");
        parameter.pkId = map.get("pkId");
        parameter.customParams = (Map<String, Object>) map.get("customParams");
        return parameter;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public String getFormId() {
        return formId;
    }

    public Object getPkId() {
        return pkId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    @Override
    public String toString() {
        return formId + " pkId=" + pkId + " showType=" + openStyle.getShowType() + " status=" + status
                + (customParams == null ? "" : " customParams=" + customParams);
    }
}
