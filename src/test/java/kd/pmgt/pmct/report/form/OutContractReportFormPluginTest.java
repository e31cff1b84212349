/*
 * Tests the outside-contract report form against the seeded records in ReportFixture. Each test
 * seeds the store, opens the form on some expense contracts and drives it through its host: row
 * clicks, links, detail buttons, search, refresh and Excel export. The tests then check the report
 * rows, the two detail grids (related contracts and pay items), the forms the view was asked to
 * open, its tips and notices, and the exported workbook. Report rows are numbered from 1 in every
 * call here, and clickRow(-1) stands for no selected row.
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
import kd.bos.host.FormHost;

class OutContractReportFormPluginTest {
    private static final String FORM = "pmct_outcontractrpt";

    @TempDir
    Path files;

    @BeforeEach
    void seedRecords() {
        // Points the stub file service at this test's own temporary folder, so an export writes
        // there and the empty-report test can prove that nothing was written.
        System.setProperty("kd.fileservice.root", files.toString());
        seed();
    }

    @Test
    void derivedAmountsAndAuditedApplicationsPerContract() {
        // OC-1 appears twice, so both of its rows must count its applications. OC-2 follows and
        // has no applications.
        FormHost form = open(FORM, oc1, oc1, oc2);
        DynamicObject row = reportRow(form, 1);
        // The expected values match the fixture's amounts: 60 is 10 + 20 + 30 of changes, 400 is
        // 1000 total less 600 settled, 150 is 600 settled less 450 paid, 100 is 600 settled less
        // 500 invoiced, and 500 is 1000 total less 500 invoiced.
        assertEquals(new BigDecimal(60), row.get("allchangeamount"));
        assertEquals(new BigDecimal(400), row.get("totalunsettleamount"));
        assertEquals(new BigDecimal(150), row.get("totalunrealoftaxamount"));
        assertEquals(new BigDecimal(100), row.get("uninvoiceamt"));
        assertEquals(new BigDecimal(500), row.get("sumuninvoiceamt"));
        // 100 on the row, plus the audited 300 and 200; the submitted 50 is left out
        assertEquals(new BigDecimal(600), row.get("totalapplyoftaxamount"));
        assertEquals(new BigDecimal(600), reportRow(form, 2).get("totalapplyoftaxamount"));
        // OC-2 has no application records, so only the 100 on its row remains.
        assertEquals(new BigDecimal(100), reportRow(form, 3).get("totalapplyoftaxamount"));
    }

    @Test
    void filterSearchEmptiesBothDetailGrids() {
        FormHost form = open(FORM, oc1);
        // Selecting a row fills the grids first, so the search must be what empties them.
        form.clickRow(1);
        form.search();
        assertTrue(entry(form, "entryentity").isEmpty());
        assertTrue(entry(form, "payitementryentity").isEmpty());
    }

    @Test
    void rowClickListsTheContractItRefersToAndItsCheckedItems() {
        FormHost form = open(FORM, oc1, oc2);
        // Clicking row 2 and then row 1 checks that the second click replaces the grids rather
        // than adding to them; only OC-1's reference IC-1 remains.
        form.clickRow(2);
        form.clickRow(1);
        assertEquals(1, entry(form, "entryentity").size());
        DynamicObject related = entry(form, "entryentity").get(0);
        assertEquals("IC-1", related.getDynamicObject("refcontract").getString("billno"));
        assertEquals("收入合同", related.get("refpaydirection"));
        assertEquals(new BigDecimal(400), related.get("ref_totalunsettleamount"));
        // Only the audited P-301 is listed; OC-1's P-302 has status A.
        assertEquals("P-301", entry(form, "payitementryentity").stream()
                .map(item -> item.getDynamicObject("payitem").getString("name")).collect(Collectors.joining(",")));
        // The grid keeps the unrounded 150.005, while the export shows ¥150.01.
        assertEquals(new BigDecimal("150.005"), entry(form, "payitementryentity").get(0).get("payamountoftax"));
        // C is the completion status of task 91, the node of P-301.
        assertEquals("C", entry(form, "payitementryentity").get(0).get("taskcompletestatus"));
        DynamicObject item = entry(form, "payitementryentity").get(0);
        assertEquals("Wire", item.getDynamicObject("payway").getString("name"));
        assertEquals(new Date(1_000_000_000_000L), item.get("planpaytime"));
        assertEquals("P-301 R-301", item.getString("itemname") + " " + item.get("remarks"));

        form.clickRow(-1);
        assertTrue(entry(form, "entryentity").isEmpty());
        assertTrue(entry(form, "payitementryentity").isEmpty());
    }

    @Test
    void contractLinkOpensTheContractOrTipsAUserOutsideTheTeam() {
        FormHost form = open(FORM, oc1);
        form.clickLink("contract", 1);
        assertEquals("pmct_outcontract", lastShown(form.getView()).getFormId());
        // The key arrives as the text "3", OC-1's id, not as a number.
        assertEquals("3", lastShown(form.getView()).getPkId());
        assertEquals(OperationStatus.VIEW, lastShown(form.getView()).getStatus());
        // OUTSIDER belongs to no project team, and the fixture's team permission parameter is on.
        RequestContext.get().setCurrUserId(OUTSIDER);
        form.clickLink("contract", 1);
        // The earlier view of the contract is still the only shown form, so the second click
        // opened nothing.
        assertEquals(1, form.getView().getShownForms().size());
        assertEquals("您不是该项目的团队成员，无权查看。", form.getView().getTips().get(0));
    }

    @Test
    void relatedContractLinkOpensTheFormOfItsDirection() {
        FormHost form = open(FORM, oc1);
        form.clickRow(1);
        form.clickEntryLink("entryentity", "refcontract", 0);
        // IC-1 has the direction "in", so the income contract form opens for key "1".
        assertEquals("pmct_incontract", lastShown(form.getView()).getFormId());
        assertEquals("1", lastShown(form.getView()).getPkId());
    }

    @Test
    void projectLinkOpensTheKanbanAndIgnoresARowWithoutProject() {
        FormHost form = open(FORM, oc1, oc2);
        // OC-2 was seeded without a project.
        form.clickLink("project", 2);
        assertTrue(form.getView().getShownForms().isEmpty());
        form.clickLink("project", 1);
        assertEquals("pmba_projectkanban", lastShown(form.getView()).getFormId());
        // 500 is the id of the approval record saved for project P-100.
        assertEquals("500", lastShown(form.getView()).getCustomParams().get("proAppId"));
    }

    @Test
    void payNodeSettingDetailOpensTheLatestTaskOrTheNodesForm() {
        FormHost form = open(FORM, oc1, oc2);
        form.clickRow(1);
        // Task 91 is the latest, so its own key is shown.
        assertTrue(form.viewDetail("paynodesetting", 0, 91L));
        assertEquals(91L, lastShown(form.getView()).getPkId());
        // Task 90 is the old task. The latest task that names it as source is 91, so the task view
        // opens on 91.
        form.viewDetail("paynodesetting", 0, 90L);
        assertEquals("pmpt_reporttaskview", lastShown(form.getView()).getFormId());
        assertEquals(91L, lastShown(form.getView()).getPkId());
        // Task 92's source, 99, has no latest task, so the call is still reported as handled but
        // the count of shown forms stays at 2.
        assertTrue(form.viewDetail("paynodesetting", 0, 92L));
        assertEquals(2, form.getView().getShownForms().size());

        form.clickRow(2);
        // OC-2's pay items point at a work execution (item 0) and at a WBS (item 1), and each
        // opens the form named by its node source.
        form.viewDetail("paynodesetting", 0, 81L);
        assertEquals("pmbs_workexecution", lastShown(form.getView()).getFormId());
        form.viewDetail("paynodesetting", 1, 71L);
        assertEquals("pmbs_wbs", lastShown(form.getView()).getFormId());
        assertEquals(71L, lastShown(form.getView()).getPkId());
    }

    @Test
    void refreshEmptiesBothDetailGrids() {
        FormHost form = open(FORM, oc1);
        form.clickRow(1);
        form.operate("refresh");
        assertTrue(entry(form, "entryentity").isEmpty());
        assertTrue(entry(form, "payitementryentity").isEmpty());
    }

    @Test
    void exportWritesTheReportItemsAndRelatedContracts() throws Exception {
        FormHost form = open(FORM, oc1, oc2);
        form.operate("exportexcel");
        assertEquals("数据导出成功。", form.getView().getSuccessNotices().get(0));
        try (XSSFWorkbook workbook = downloaded(form.getView())) {
            assertEquals("支出合同一览表,付款条目,关联合同", workbook.getSheetName(0) + "," + workbook.getSheetName(1) + "," + workbook.getSheetName(2));
            Sheet report = workbook.getSheetAt(0);
            // The title is merged across columns A to S, the headers are on row 1, and data starts
            // on row 2.
            assertEquals("A1:S1", report.getMergedRegion(0).formatAsString());
            assertEquals("累计付款申请金额⑥", cell(report, 1, 13));
            // Columns 3, 5, 9 and 13 hold the project name, the status text for A, and the change
            // and application amounts with the currency sign.
            assertEquals("OC-1|OC-1 name|P-100|暂存|¥60.00|¥600.00", String.join("|", cell(report, 2, 0), cell(report, 2, 1),
                    cell(report, 2, 3), cell(report, 2, 5), cell(report, 2, 9), cell(report, 2, 13)));
            assertEquals("OC-2||已审核", cell(report, 3, 0) + "|" + cell(report, 3, 3) + "|" + cell(report, 3, 5));

            Sheet items = workbook.getSheetAt(1);
            // The items sheet has two title merges, A1:B1 and C1:V1.
            assertEquals("A1:B1,C1:V1", items.getMergedRegion(0).formatAsString() + "," + items.getMergedRegion(1).formatAsString());
            assertEquals("支出类型", cell(items, 1, 2));
            // These columns show the 150.005 amount rounded to the currency's 2 places, the
            // percent with four places, the latest task's name, and the text for the warning
            // strategy. 0.00 is an applied amount that was never set.
            assertEquals("OC-1|预付款|分期|30.0000|¥150.01|T-new|预警提示|已完成|P-301|0.00", String.join("|", cell(items, 2, 0),
                    cell(items, 2, 2), cell(items, 2, 3), cell(items, 2, 5), cell(items, 2, 6), cell(items, 2, 8), cell(items, 2, 9),
                    cell(items, 2, 10), cell(items, 2, 11), cell(items, 2, 12)));
            // Column 9 is blank because P-303 has no control strategy, and E-81 comes from the
            // work item field.
            assertEquals("OC-2|0.00|E-81||已完成", String.join("|", cell(items, 3, 0), cell(items, 3, 6), cell(items, 3, 8),
                    cell(items, 3, 9), cell(items, 3, 10)));
            assertEquals("OC-2|W-71|未开始", cell(items, 4, 0) + "|" + cell(items, 4, 8) + "|" + cell(items, 4, 10));

            Sheet related = workbook.getSheetAt(2);
            assertEquals("OC-1|收入合同|IC-1|已审核|¥940.00|¥100.00", String.join("|", cell(related, 2, 0), cell(related, 2, 2),
                    cell(related, 2, 3), cell(related, 2, 8), cell(related, 2, 11), cell(related, 2, 16)));
            // OC-2 refers to no contract, so the related sheet has only OC-1's row.
            assertNull(related.getRow(3));
        }
    }

    @Test
    void exportOfAnEmptyReportOnlyShowsTheTip() throws Exception {
        FormHost form = open(FORM);
        form.operate("exportexcel");
        assertEquals("暂无数据可以导出。", form.getView().getTips().get(0));
        assertTrue(form.getView().getDownloads().isEmpty());
        // The temporary folder is still empty, so no file was uploaded.
        assertFalse(Files.list(files).findAny().isPresent());
    }
}
