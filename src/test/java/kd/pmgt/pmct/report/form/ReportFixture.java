/*
 * Builds the records that the report tests read and opens the report on chosen contracts. seed
 * clears the store, signs in MEMBER and saves the records: currencies, two projects (only P-100
 * has an approval), team memberships, the team permission parameter, four contracts, tasks with
 * their source links, WBS and work records, collect and pay items, and payment applications. open
 * then feeds one report row per contract to the form, copying the contract's amounts. The
 * remaining helpers read report rows, grid rows, the last shown form, the downloaded workbook and
 * formatted cell text.
 */
package kd.pmgt.pmct.report.form;

import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Date;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.report.ReportList;

/**
 * Records of two income and two expense contracts, their items, nodes and applications, and a
 * report form opened on some of them.
 */
final class ReportFixture {
    /**
     * MEMBER is the signed-in user after seed and belongs to both project teams.
     */
    static final long MEMBER = 1001L;
    /**
     * OUTSIDER is saved in no team, which is what the permission tip test relies on.
     */
    static final long OUTSIDER = 1002L;
    /**
     * These records are replaced on each seed, so a test must call seed before using them.
     */
    static DynamicObject ic1, ic2, oc1, oc2, teamPermParam;

    static void seed() {
        // Clearing the store first keeps one test's records and changes out of the next test.
        DataStore.clear();
        RequestContext.get().setCurrUserId(MEMBER);
        DynamicObject cny = DataStore.save("bd_currency", "id", 1L, "sign", "¥", "amtprecision", 2);
        DynamicObject usd = DataStore.save("bd_currency", "id", 2L, "sign", "$", "amtprecision", 2);
        DynamicObject withApproval = DataStore.save("bd_project", "id", 100L, "name", "P-100");
        DynamicObject noApproval = DataStore.save("bd_project", "id", 101L, "name", "P-101");
        // Only P-100 gets an approval record, and its id 500 becomes the kanban's proAppId.
        DataStore.save("pmas_pro_approval", "id", 500L, "pro", withApproval);
        DataStore.save("pmbs_projectteam", "project", withApproval, "user", MEMBER);
        DataStore.save("pmbs_projectteam", "project", noApproval, "user", MEMBER);
        // Turns team permission on, so users outside a project's team are refused.
        teamPermParam = DataStore.save("pmbs_sysparam", "teamperm", true);
        ic1 = contract(1L, "IC-1", "in", withApproval, cny, "C", null);
        ic2 = contract(2L, "IC-2", "in", noApproval, usd, "B", null);
        // OC-1 refers to IC-1, the one related contract the tests expect. OC-2 has neither a
        // project nor a reference.
        oc1 = contract(3L, "OC-1", "out", withApproval, cny, "A", ic1);
        oc2 = contract(4L, "OC-2", "out", null, cny, "C", null);

        // Task 90 names itself as its own source.
        DynamicObject oldTask = DataStore.save("pmbs_task", "id", 90L, "name", "T-old", "islatest", false, "completionstatus", "B");
        oldTask.set("sourcetask", oldTask);
        // Task 91 is the latest task whose source is 90, so a lookup from either task ends at 91.
        DynamicObject latestTask = DataStore.save("pmbs_task", "id", 91L, "name", "T-new", "islatest", true, "sourcetask", oldTask, "completionstatus", "C");
        // No task marked latest names 99 as its source, which leaves task 92 without a target.
        DataStore.save("pmbs_task", "id", 92L, "islatest", false, "sourcetask", DataStore.create("pmbs_task", "id", 99L));
        DynamicObject wbs = DataStore.save("pmbs_wbs", "id", 71L, "name", "W-71", "completionstatus", "A");
        DynamicObject work = DataStore.save("pmbs_workexecution", "id", 81L, "workitem", "E-81", "completionstatus", "C");

        // Values with five decimals and the 0E-10 zero test rounding and scale on the income side.
        DataStore.save("pmbs_contractcollectitem", "id", 201L, "contract", ic1, "status", "C", "currency", cny, "name", "I-201",
                "collecttype", "2", "collectfeq", "1", "collectway", DataStore.create("bd_settlementtype", "name", "Wire"),
                "collectpercent", new BigDecimal("33.33335"), "collectamount", new BigDecimal("333.335"),
                "appliedamt", new BigDecimal("0E-10"), "ctrlstrategy", "strict", "nodesetting", oldTask, "nodesettingsource", "pmbs_task",
                "plancollecttime", new Date(1_000_000_000_000L), "remarks", "R-201");
        DataStore.save("pmbs_contractcollectitem", "id", 202L, "contract", ic1, "status", "C", "currency", cny, "name", "I-202",
                "nodesetting", wbs, "nodesettingsource", "pmbs_wbs");
        // I-203 has status B, unlike the audited items around it.
        DataStore.save("pmbs_contractcollectitem", "id", 203L, "contract", ic1, "status", "B", "currency", cny, "name", "I-203");
        DataStore.save("pmbs_contractcollectitem", "id", 204L, "contract", ic2, "status", "C", "currency", usd, "name", "I-204",
                "nodesetting", work, "nodesettingsource", "pmbs_workexecution");

        // 150.005 is set exactly halfway between two cents, so the export's rounding to 2 places
        // shows as 150.01.
        DataStore.save("pmbs_contractpayitem", "id", 301L, "contract", oc1, "status", "C", "currency", cny, "name", "P-301",
                "paytype", "1", "payfeq", "2", "paypercent", new BigDecimal(30), "payamount", new BigDecimal("150.005"),
                "ctrlstrategy", "warning", "nodesetting", latestTask, "nodesettingsource", "pmbs_task",
                "payway", DataStore.create("bd_settlementtype", "name", "Wire"), "planpaytime", new Date(1_000_000_000_000L), "remarks", "R-301");
        // P-302 has status A, which keeps it out of OC-1's pay item grid.
        DataStore.save("pmbs_contractpayitem", "id", 302L, "contract", oc1, "status", "A", "currency", cny, "name", "P-302");
        DataStore.save("pmbs_contractpayitem", "id", 303L, "contract", oc2, "status", "C", "currency", cny, "name", "P-303",
                "nodesetting", work, "nodesettingsource", "pmbs_workexecution");
        DataStore.save("pmbs_contractpayitem", "id", 304L, "contract", oc2, "status", "C", "currency", cny, "name", "P-304",
                "nodesetting", wbs, "nodesettingsource", "pmbs_wbs");

        // Together with the next line, the audited applications add 500 to OC-1's row amount of
        // 100. The status B application of 50 is the one the tests expect to be ignored.
        DataStore.save("pmct_applymentpay", "contract", oc1, "billstatus", "C", "curpaytotal", new BigDecimal(300));
        DataStore.save("pmct_applymentpay", "contract", oc1, "billstatus", "C", "curpaytotal", new BigDecimal(200));
        DataStore.save("pmct_applymentpay", "contract", oc1, "billstatus", "B", "curpaytotal", new BigDecimal(50));
    }

    /** A contract of total 1000, settled 600, received or paid 450, invoiced 500, changed 10 + 20 + 30. */
    private static DynamicObject contract(long id, String billno, String payDirection, DynamicObject project,
                                          DynamicObject currency, String billStatus, DynamicObject refContract) {
        // Every contract carries the same amounts, so the derived values differ only by the
        // application records. billname is the bill number plus " name".
        return DataStore.save("pmct_contractf7", "id", id, "billno", billno, "billname", billno + " name",
                "paydirection", payDirection, "project", project, "currency", currency, "billstatus", billStatus,
                "contract", refContract, "org", DataStore.create("bos_org", "name", "Org"),
                "createorg", DataStore.create("bos_org", "name", "Dept"),
                "contractstatus", DataStore.create("pmct_contstatus", "name", "Running"),
                "contracttype", DataStore.create("pmct_conttype", "name", "Works"),
                "originaloftaxamount", new BigDecimal(940), "totaloftaxamount", new BigDecimal(1000),
                "totalsettleoftaxamount", new BigDecimal(600), "totalrealoftaxamount", new BigDecimal(450),
                "totalinvoiceoftaxamount", new BigDecimal(500), "totalrevisionoftaxamount", new BigDecimal(10),
                "totalclaimoftaxamount", new BigDecimal(20), "totaladditionoftaxamt", new BigDecimal(30),
                "totalapplyoftaxamount", new BigDecimal(100));
    }

    /** Opens the form and queries one report row per contract, in order. */
    static FormHost open(String formId, DynamicObject... contracts) {
        FormHost form = FormHost.open(formId);
        // The rows are typed by the form id, like the records made in the loop below.
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(formId));
        for (DynamicObject contract : contracts) {
            // A contract without a project gives a row whose project is null.
            DynamicObject row = DataStore.create(formId, "contract", contract, "project", contract.get("project"), "currency", contract.get("currency"));
            // Copies the nine amount fields the report derives its values from.
            for (String amount : new String[]{"originaloftaxamount", "totaloftaxamount", "totalsettleoftaxamount", "totalrealoftaxamount",
                    "totalinvoiceoftaxamount", "totalrevisionoftaxamount", "totalclaimoftaxamount", "totaladditionoftaxamt", "totalapplyoftaxamount"}) {
                row.set(amount, contract.get(amount));
            }
            rows.add(row);
        }
        // Hands the rows to the form as its query result, in argument order. With no contracts the
        // report is empty.
        form.query(rows);
        return form;
    }

    static DynamicObject reportRow(FormHost form, int row) {
        // The row number goes straight to the report model, which the tests address from 1.
        return ((ReportList) form.getView().getControl("reportlistap")).getReportModel().getRowData(row);
    }

    static DynamicObjectCollection entry(FormHost form, String entryKey) {
        return form.getView().getModel().getEntryEntity(entryKey);
    }

    /** The form the view opened last. */
    static FormShowParameter lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    static XSSFWorkbook downloaded(FormView view) throws Exception {
        // The first download is read as a file URI on the local disk.
        return new XSSFWorkbook(new File(new URI(view.getDownloads().get(0))));
    }

    static String cell(Sheet sheet, int row, int column) {
        // DataFormatter gives the text the cell shows, so currency and decimal formats are part of
        // what the tests compare.
        return new DataFormatter().formatCellValue(sheet.getRow(row).getCell(column));
    }

    private ReportFixture() {
    }
}
