/*
 * Opens the income contract report through FormHost on records that seed stores before each test,
 * then drives it as a user would and asserts on the view. Each test passes chosen contracts to
 * open as report rows, then clicks rows, links or operations. It then checks the report rows, the
 * detail grids, the shown forms, tips and notices, or the exported workbook. Exports go to a
 * per-test temporary folder.
 */
package kd.pmgt.pmct.report.form;

import static kd.pmgt.pmct.report.form.ReportFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.FormHost;

class InContractReportFormPluginTest {
    private static final String FORM = "pmct_incontractrpt";

    @TempDir
    Path files;

    @BeforeEach
    void seedRecords() {
        // Points the file service root at the temporary folder before seeding, so the export URL
        // starts with its URI and the empty export can be checked by listing it.
        System.setProperty("kd.fileservice.root", files.toString());
        seed();
    }

    @Test
    void derivedAmountsAreSetOnEveryRow() {
        FormHost form = open(FORM, ic1, ic2);
        // Row 2 is the second contract passed to open; its five derived amounts are checked
        // against fixed values.
        DynamicObject row = reportRow(form, 2);
        assertEquals(new BigDecimal(60), row.get("allchangeamount"));
        assertEquals(new BigDecimal(400), row.get("totalunsettleamount"));
        assertEquals(new BigDecimal(150), row.get("totalunrealoftaxamount"));
        assertEquals(new BigDecimal(100), row.get("uninvoiceamt"));
        assertEquals(new BigDecimal(500), row.get("sumuninvoiceamt"));
    }

    @Test
    void rowClickReplacesTheDetailsWithTheRowsContract() {
        FormHost form = open(FORM, ic1, ic2);
        // Row 2 is clicked first, so the single related contract and two items left after row 1
        // show that the grids are replaced, not added to.
        form.clickRow(2);
        form.clickRow(1);
        assertEquals(1, entry(form, "entryentity").size());
        DynamicObject related = entry(form, "entryentity").get(0);
        assertEquals("OC-1", related.getDynamicObject("refcontract").getString("billno"));
        // The pay direction shows as its display name, not the stored value.
        assertEquals("支出合同", related.get("refpaydirection"));
        assertEquals(new BigDecimal(60), related.get("ref_changeamount"));
        assertEquals(new BigDecimal(150), related.get("reftotalunrealoftaxamount"));
        // only CHECKED items, each with the completion status of its node in its own source
        assertEquals("I-201,I-202", entry(form, "collectitementry").stream()
                .map(item -> item.getDynamicObject("collectitem").getString("name")).collect(Collectors.joining(",")));
        // B comes from the task node and A from the WBS node, each loaded from its own source.
        assertEquals("B", entry(form, "collectitementry").get(0).get("taskcompletestatus"));
        assertEquals("A", entry(form, "collectitementry").get(1).get("taskcompletestatus"));
        DynamicObject item = entry(form, "collectitementry").get(0);
        assertEquals("Wire", item.getDynamicObject("collectway").getString("name"));
        assertEquals(new Date(1_000_000_000_000L), item.get("plancollecttime"));
        assertEquals("I-201 R-201", item.getString("itemname") + " " + item.get("remarks"));

        // Clicking no row clears both grids.
        form.clickRow(-1);
        assertTrue(entry(form, "entryentity").isEmpty());
        assertTrue(entry(form, "collectitementry").isEmpty());
    }

    @Test
    void contractLinkOpensTheContractOrTipsAUserOutsideTheTeam() {
        FormHost form = open(FORM, ic1);
        form.clickLink("contract", 1);
        FormShowParameter shown = lastShown(form.getView());
        assertEquals("pmct_incontract", shown.getFormId());
        // The contract link passes the pk as a string, while node detail below passes a long.
        assertEquals("1", shown.getPkId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals(OperationStatus.VIEW, shown.getStatus());

        // OUTSIDER is on no project team: the second click opens nothing, leaving one shown form,
        // and adds one tip.
        RequestContext.get().setCurrUserId(OUTSIDER);
        form.clickLink("contract", 1);
        assertEquals(1, form.getView().getShownForms().size());
        assertEquals(1, form.getView().getTips().size());

        // With the team parameter off, the same user now opens the contract, making two shown
        // forms.
        teamPermParam.set("teamperm", false);
        form.clickLink("contract", 1);
        assertEquals(2, form.getView().getShownForms().size());
    }

    @Test
    void relatedContractLinkOpensTheFormOfItsDirection() {
        FormHost form = open(FORM, ic1);
        form.clickRow(1);
        // ic1's related contract is pk 3, an expense contract, so it opens in the expense contract
        // form.
        form.clickEntryLink("entryentity", "refcontract", 0);
        assertEquals("pmct_outcontract", lastShown(form.getView()).getFormId());
        assertEquals("3", lastShown(form.getView()).getPkId());
    }

    @Test
    void projectLinkOpensTheKanbanOrTheProject() {
        FormHost form = open(FORM, ic1, ic2);
        form.clickLink("project", 1);
        assertEquals("pmba_projectkanban", lastShown(form.getView()).getFormId());
        // The kanban gets the approval id as the custom parameter proAppId, not as a pk.
        assertEquals("500", lastShown(form.getView()).getCustomParams().get("proAppId"));

        form.clickLink("project", 2);
        FormShowParameter project = lastShown(form.getView());
        assertEquals("bd_project", project.getFormId());
        assertEquals("101", project.getPkId());
        assertEquals(ShowType.Modal, project.getOpenStyle().getShowType());
        assertEquals(OperationStatus.VIEW, project.getStatus());

        // The row click fills the related grid; as an outsider, the related project link opens
        // nothing and adds one tip.
        form.clickRow(1);
        RequestContext.get().setCurrUserId(OUTSIDER);
        form.clickEntryLink("entryentity", "refproject", 0);
        assertEquals(2, form.getView().getShownForms().size());
        assertEquals(1, form.getView().getTips().size());
    }

    @Test
    void nodeSettingDetailOpensTheLatestTaskOrTheNodesForm() {
        FormHost form = open(FORM, ic1, ic2);
        form.clickRow(1);
        // true means the platform view was cancelled; old task 90 opens as its latest version, 91,
        // in the report task view.
        assertTrue(form.viewDetail("nodesetting", 0, 90L));
        assertEquals("pmpt_reporttaskview", lastShown(form.getView()).getFormId());
        assertEquals(91L, lastShown(form.getView()).getPkId());
        assertEquals(OperationStatus.VIEW, lastShown(form.getView()).getStatus());
        // Node id 92 still cancels the platform view but opens no form, so the count stays at one.
        assertTrue(form.viewDetail("nodesetting", 0, 92L));
        assertEquals(1, form.getView().getShownForms().size());

        // Index 1 is the WBS item, which opens in its node's own form; after row 2, the first
        // item's work execution opens by its pk.
        form.viewDetail("nodesetting", 1, 71L);
        assertEquals("pmbs_wbs", lastShown(form.getView()).getFormId());
        form.clickRow(2);
        form.viewDetail("nodesetting", 0, 81L);
        assertEquals("pmbs_workexecution", lastShown(form.getView()).getFormId());
        assertEquals(81L, lastShown(form.getView()).getPkId());
    }

    @Test
    void refreshEmptiesBothDetailGrids() {
        FormHost form = open(FORM, ic1);
        form.clickRow(1);
        form.operate("refresh");
        assertTrue(entry(form, "entryentity").isEmpty());
        assertTrue(entry(form, "collectitementry").isEmpty());
    }

    @Test
    void exportWritesTheReportItemsAndRelatedContracts() throws Exception {
        FormHost form = open(FORM, ic1, ic2);
        form.operate("exportdata");
        assertEquals("数据导出成功。", form.getView().getSuccessNotices().get(0));
        assertTrue(form.getView().getDownloads().get(0).startsWith(files.toUri().toString()));
        try (XSSFWorkbook workbook = downloaded(form.getView())) {
            assertEquals("收入合同一览表,收款条目,关联合同", workbook.getSheetName(0) + "," + workbook.getSheetName(1) + "," + workbook.getSheetName(2));
            Sheet report = workbook.getSheetAt(0);
            // The title is merged over A1 to R1, headers are on row index 1, and contracts start
            // at index 2, with amounts in the row currency's sign and two decimals.
            assertEquals("A1:R1", report.getMergedRegion(0).formatAsString());
            assertEquals("合同编号", cell(report, 1, 0));
            assertEquals("合同初始金额①", cell(report, 1, 8));
            assertEquals("IC-1|IC-1 name|P-100|已审核|¥940.00|¥60.00|¥1000.00", String.join("|", cell(report, 2, 0),
                    cell(report, 2, 1), cell(report, 2, 3), cell(report, 2, 5), cell(report, 2, 8), cell(report, 2, 9), cell(report, 2, 10)));
            // ic2's row shows the submitted status name and the dollar sign of its own currency.
            assertEquals("IC-2|已提交|$400.00", cell(report, 3, 0) + "|" + cell(report, 3, 5) + "|" + cell(report, 3, 12));

            Sheet items = workbook.getSheetAt(1);
            assertEquals("A1:B1,C1:S1", items.getMergedRegion(0).formatAsString() + "," + items.getMergedRegion(1).formatAsString());
            assertEquals("收款类型", cell(items, 1, 2));
            // The percent keeps four decimals and the amount two; the node shows by name next to
            // the control strategy and completion status names.
            assertEquals("IC-1|进度款|一次性|Wire|33.3334|¥333.34|T-old|严格控制|进行中|I-201|¥0.00|0.00", String.join("|",
                    cell(items, 2, 0), cell(items, 2, 2), cell(items, 2, 3), cell(items, 2, 4), cell(items, 2, 5), cell(items, 2, 6),
                    cell(items, 2, 8), cell(items, 2, 9), cell(items, 2, 10), cell(items, 2, 11), cell(items, 2, 12), cell(items, 2, 13)));
            assertEquals("IC-1|W-71|未开始", cell(items, 3, 0) + "|" + cell(items, 3, 8) + "|" + cell(items, 3, 10));
            assertEquals("IC-2|E-81|已完成", cell(items, 4, 0) + "|" + cell(items, 4, 8) + "|" + cell(items, 4, 10));
            // Three item rows across both contracts and nothing at index 5, so unaudited items are
            // not exported.
            assertNull(items.getRow(5));

            Sheet related = workbook.getSheetAt(2);
            assertEquals("关联合同收支性质", cell(related, 1, 2));
            assertEquals("IC-1|支出合同|OC-1|OC-1 name|Org|P-100|Running|暂存|Dept|Works|¥60.00|¥400.00|¥150.00|¥100.00",
                    String.join("|", cell(related, 2, 0), cell(related, 2, 2), cell(related, 2, 3), cell(related, 2, 4),
                            cell(related, 2, 5), cell(related, 2, 6), cell(related, 2, 7), cell(related, 2, 8), cell(related, 2, 9),
                            cell(related, 2, 10), cell(related, 2, 12), cell(related, 2, 15), cell(related, 2, 18), cell(related, 2, 20)));
            // Only ic1 has a related contract, so the sheet ends after index 2.
            assertNull(related.getRow(3));
        }
    }

    @Test
    void exportOfAnEmptyReportOnlyShowsTheTip() throws Exception {
        // Opening with no contracts gives an empty report.
        FormHost form = open(FORM);
        form.operate("exportdata");
        assertEquals("暂无数据可以导出。", form.getView().getTips().get(0));
        assertTrue(form.getView().getDownloads().isEmpty());
        // The folder stays empty, so no workbook was written.
        assertFalse(Files.list(files).findAny().isPresent());
    }
}
