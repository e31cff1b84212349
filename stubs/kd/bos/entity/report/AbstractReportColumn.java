// Stand-in for the host platform: a column of a report list, with its caption.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractReportColumn {
    private final ILocaleString caption;

    protected AbstractReportColumn(String caption) {
        this.caption = new LocaleString(caption);
    }

    public ILocaleString getCaption() {
        return caption;
    }
}
