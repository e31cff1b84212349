package kd.pmgt.pmbs.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * Opens the detail of a record.
 */
public class DetailBillUtils {
    /**
     * The show parameter that opens the record of this form read-only in a new tab.
     */
    public static FormShowParameter viewDetail(String formId, Object pkId) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("formId", formId);
        map.put("pkId", pkId);
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setStatus(OperationStatus.VIEW);
        return parameter;
    }
}
