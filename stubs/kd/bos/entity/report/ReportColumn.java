// Stand-in for the host platform: a report list column bound to a field of the report rows.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    private final String fieldKey;

    public ReportColumn(String fieldKey, String caption) {
        super(caption);
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
