/*
 * Seeds contracts, collect and pay items, task nodes, project teams and payment applications into
 * DataStore, then drives the income and the expense contract report forms through FormHost and
 * prints what each step leaves on the view. Report rows are built from the seeded contracts by
 * rows and passed to query. Row clicks fill the related-contract and item grids, and links and
 * detail views are clicked as user 1001 or 1002. The contract fields and the team-permission
 * parameter are shared by seed and both report runs, so seed must run first, and incomeReport
 * leaves user 1001 current for expenseReport.
 */
import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;

/**
 * Seeds sample records, opens the income and the expense contract report and runs every job of
 * both, printing what each shows.
 */
public class ContractReportExample {
    /**
     * Amount fields in the order contract fills them from its varargs and rows copies them. For
     * ic1, 940, 1000 and 600 go to originaloftaxamount, totaloftaxamount and
     * totalsettleoftaxamount. At most nine amounts may be passed.
     */
    private static final String[] AMOUNTS = {"originaloftaxamount", "totaloftaxamount", "totalsettleoftaxamount",
            "totalrealoftaxamount", "totalinvoiceoftaxamount", "totalrevisionoftaxamount", "totalclaimoftaxamount",
            "totaladditionoftaxamt", "totalapplyoftaxamount"};

    /**
     * Team-permission parameter record; incomeReport turns its teamperm flag off for one link
     * click and then back on.
     */
    private static DynamicObject teamPermParam;
    /**
     * Income contracts: ic1 is on the riverside project in CNY and audited (C); ic2 is on the
     * north-road project in USD and submitted (B).
     */
    private static DynamicObject ic1;
    private static DynamicObject ic2;
    /**
     * Expense contracts: oc1 references ic1 and so shows as its related contract; oc2 has no
     * project and is temp-saved (A).
     */
    private static DynamicObject oc1;
    private static DynamicObject oc2;

    /**
     * The reports read what seed saves, and expenseReport relies on incomeReport having set user
     * 1001 back.
     */
    public static void main(String[] args) throws Exception {
        seed();
        incomeReport();
        expenseReport();
    }

    /**
     * Parses a yyyy-MM-dd text in the default time zone; malformed text throws ParseException,
     * which main passes on.
     */
    private static Date date(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /**
     * Saves a pmct_contractf7 record with fixed org, creating org, status and type, then sets the
     * amounts by position in AMOUNTS. Fields past the last amount stay unset, so ic2's five
     * amounts leave revision, claim, addition and apply unset.
     */
    private static DynamicObject contract(long id, String billno, String billname, String payDirection, DynamicObject project,
                                          DynamicObject currency, String billStatus, DynamicObject refContract, int... amounts) {
        DynamicObject contract = DataStore.save("pmct_contractf7", "id", id, "billno", billno, "billname", billname,
                "paydirection", payDirection, "project", project, "currency", currency, "billstatus", billStatus,
                "contract", refContract, "org", DataStore.create("bos_org", "id", 10L, "name", "华东工程公司"),
                "createorg", DataStore.create("bos_org", "id", 11L, "name", "合同管理部"),
                "contractstatus", DataStore.create("pmct_contstatus", "id", 20L, "name", "履行中"),
                "contracttype", DataStore.create("pmct_conttype", "id", 30L, "name", "施工合同"));
        for (int i = 0; i < amounts.length; i++) {
            contract.set(AMOUNTS[i], new BigDecimal(amounts[i]));
        }
        return contract;
    }

    private static void seed() throws Exception {
        // Both currencies keep two decimals, so item 201's 333.335 needs rounding to display, and
        // the sign prefixes exported amounts.
        DynamicObject cny = DataStore.save("bd_currency", "id", 1L, "name", "人民币", "sign", "¥", "amtprecision", 2);
        DynamicObject usd = DataStore.save("bd_currency", "id", 2L, "name", "美元", "sign", "$", "amtprecision", 2);
        DynamicObject riverside = DataStore.save("bd_project", "id", 100L, "name", "滨江大厦");
        DynamicObject northRoad = DataStore.save("bd_project", "id", 101L, "name", "城北道路");
        // Only the riverside project has an approval, so its project link opens the kanban with
        // approval 500, while north road's link opens the project itself.
        DataStore.save("pmas_pro_approval", "id", 500L, "pro", riverside);
        // User 1001 is on both teams and user 1002 on none. As 1002, judgeIsHasProOpPerm finds no
        // pmbs_projectteam row and returns the noHasPerm message.
        DataStore.save("pmbs_projectteam", "id", 1L, "project", riverside, "user", 1001L);
        DataStore.save("pmbs_projectteam", "id", 2L, "project", northRoad, "user", 1001L);
        // Saved with teamperm on, so getTeamPermSysParam returns true until incomeReport clears
        // the flag.
        teamPermParam = DataStore.save("pmbs_sysparam", "teamperm", true);

        // The amount arguments follow AMOUNTS: 940 original, 1000 total, 600 settled, 450
        // realised, 500 invoiced, then 10, 20 and 30 for revision, claim and addition.
        ic1 = contract(1L, "IC-001", "滨江大厦总承包合同", "in", riverside, cny, "C", null, 940, 1000, 600, 450, 500, 10, 20, 30);
        ic2 = contract(2L, "IC-002", "城北道路施工合同", "in", northRoad, usd, "B", null, 2000, 2000, 800, 800, 1000);
        // oc1 passes ic1 as its referenced contract, and its ninth amount, 100, fills
        // totalapplyoftaxamount.
        oc1 = contract(3L, "OC-001", "滨江大厦土方分包合同", "out", riverside, cny, "C", ic1, 400, 500, 300, 200, 250, 100, 0, 0, 100);
        oc2 = contract(4L, "OC-002", "城北道路材料采购合同", "out", null, cny, "A", null, 80, 80, 0, 0, 0);

        // The old task is its own source, so its sourcetask.id is 90. getLatestTask then loads the
        // pmbs_task with sourcetask 90 and the yes flag, which is task 91.
        DynamicObject oldTask = DataStore.save("pmbs_task", "id", 90L, "name", "基础施工", "islatest", false, "completionstatus", "B");
        oldTask.set("sourcetask", oldTask);
        DynamicObject latestTask = DataStore.save("pmbs_task", "id", 91L, "name", "基础施工", "islatest", true, "sourcetask", oldTask,
                "completionstatus", "C");
        // Each node kind keeps its own completionstatus: task 90 B, WBS 71 A, work execution 81 C.
        // getSrcObjCompleteMap loads them with one query per nodesettingsource.
        DynamicObject wbs = DataStore.save("pmbs_wbs", "id", 71L, "name", "主体结构", "completionstatus", "A");
        DynamicObject work = DataStore.save("pmbs_workexecution", "id", 81L, "workitem", "路基施工", "completionstatus", "C");
        DynamicObject transfer = DataStore.save("bd_settlementtype", "id", 60L, "name", "银行转账");

        // An audited item with every optional field set and a percent and amount with more
        // decimals than the report shows.
        DataStore.save("pmbs_contractcollectitem", "id", 201L, "contract", ic1, "status", "C", "currency", cny,
                "collecttype", "2", "collectfeq", "1", "collectway", transfer, "collectpercent", new BigDecimal("33.33335"),
                "collectamount", new BigDecimal("333.335"), "plancollecttime", date("2026-03-31"), "nodesetting", oldTask,
                "nodesettingsource", "pmbs_task", "ctrlstrategy", "strict", "name", "首期进度款", "appliedamt", new BigDecimal(100),
                "appliableamt", new BigDecimal("233.335"), "collectedamt", new BigDecimal(100), "remarks", "按节点收款");
        DataStore.save("pmbs_contractcollectitem", "id", 202L, "contract", ic1, "status", "C", "currency", cny,
                "collecttype", "4", "collectfeq", "1", "collectpercent", new BigDecimal(5), "collectamount", new BigDecimal(50),
                "nodesetting", wbs, "nodesettingsource", "pmbs_wbs", "name", "质保金");
        // Submitted, not audited, so ic1's item grid lists only 201 and 202.
        DataStore.save("pmbs_contractcollectitem", "id", 203L, "contract", ic1, "status", "B", "currency", cny,
                "collecttype", "3", "collectfeq", "1", "collectpercent", new BigDecimal(10), "name", "未审核的结算款");
        // ic2's only item, so after clickRow(2) the first collect item has work execution 81 as
        // its node.
        DataStore.save("pmbs_contractcollectitem", "id", 204L, "contract", ic2, "status", "C", "currency", usd,
                "collecttype", "1", "collectfeq", "2", "collectpercent", new BigDecimal(20), "collectamount", new BigDecimal(400),
                "nodesetting", work, "nodesettingsource", "pmbs_workexecution", "ctrlstrategy", "none", "name", "预收款");

        // Its node is task 91, which is already the latest, so its detail opens that task
        // unchanged.
        DataStore.save("pmbs_contractpayitem", "id", 301L, "contract", oc1, "status", "C", "currency", cny,
                "paytype", "1", "payfeq", "2", "payway", transfer, "paypercent", new BigDecimal(30), "payamount", new BigDecimal(150),
                "planpaytime", date("2026-02-28"), "nodesetting", latestTask, "nodesettingsource", "pmbs_task",
                "ctrlstrategy", "warning", "name", "预付款", "paidamt", new BigDecimal(100), "unpaidamt", new BigDecimal(50),
                "remarks", "按节点付款");
        // Temp-saved, so oc1's pay item grid lists only 301.
        DataStore.save("pmbs_contractpayitem", "id", 302L, "contract", oc1, "status", "A", "currency", cny,
                "paytype", "2", "payfeq", "1", "paypercent", new BigDecimal(70), "name", "暂存的进度款");
        DataStore.save("pmbs_contractpayitem", "id", 303L, "contract", oc2, "status", "C", "currency", cny,
                "paytype", "3", "payfeq", "1", "paypercent", new BigDecimal(100), "nodesetting", work,
                "nodesettingsource", "pmbs_workexecution", "name", "到货款");

        // Two audited applications of 300 and 200 and a submitted one of 50: a total over audited
        // ones is 500, over all of them 550.
        DataStore.save("pmct_applymentpay", "id", 401L, "contract", oc1, "billstatus", "C", "curpaytotal", new BigDecimal(300));
        DataStore.save("pmct_applymentpay", "id", 402L, "contract", oc1, "billstatus", "C", "curpaytotal", new BigDecimal(200));
        DataStore.save("pmct_applymentpay", "id", 403L, "contract", oc1, "billstatus", "B", "curpaytotal", new BigDecimal(50));
    }

    /** The report rows of these contracts, as the report query gives them. */
    private static DynamicObjectCollection rows(String formId, DynamicObject... contracts) {
        // One report row per contract, with its contract, project, currency and all nine amounts.
        // With no contracts the collection is empty, which is how exportThenEmptyExport gets a
        // report with no rows.
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(formId));
        for (DynamicObject contract : contracts) {
            DynamicObject row = DataStore.create(formId, "contract", contract, "project", contract.get("project"),
                    "currency", contract.get("currency"));
            for (String amount : AMOUNTS) {
                row.set(amount, contract.getBigDecimal(amount));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Shows a record by the first non-null of billno, name and workitem, else its pk. A contract
     * gives IC-001 and a work execution its work item; any other value, null included, goes
     * through String.valueOf.
     */
    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject record = (DynamicObject) value;
            return Stream.of("billno", "name", "workitem").map(record::getString).filter(s -> s != null).findFirst()
                    .orElse(String.valueOf(record.getPkValue()));
        }
        return String.valueOf(value);
    }

    /**
     * Prints the row count, then one line per row with field=value pairs in the order given.
     */
    private static void printRows(String title, List<DynamicObject> rows, String... fields) {
        System.out.println("  " + title + ": " + rows.size() + " row(s)");
        for (DynamicObject row : rows) {
            System.out.println("    " + Stream.of(fields).map(field -> field + "=" + text(row.get(field))).collect(Collectors.joining(", ")));
        }
    }

    /**
     * Sizes of the related-contract grid and the given item grid, used after refresh, search and
     * row -1 to show what was left.
     */
    private static void printCounts(String when, FormHost form, String itemEntryKey) {
        System.out.println("  " + when + ": " + form.getView().getModel().getEntryEntity("entryentity").size() + " related, "
                + form.getView().getModel().getEntryEntity(itemEntryKey).size() + " items");
    }

    /**
     * The download must be a file URI string because it is turned into a File. try-with-resources
     * closes the workbook, and DataFormatter prints each cell as its format displays it.
     */
    private static void printWorkbook(String url) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(new File(new URI(url)))) {
            DataFormatter formatter = new DataFormatter();
            for (Sheet sheet : workbook) {
                System.out.println("  sheet " + sheet.getSheetName() + " (merged title cells " + sheet.getMergedRegions() + ")");
                for (Row row : sheet) {
                    StringBuilder line = new StringBuilder("    ");
                    row.forEach(cell -> line.append(formatter.formatCellValue(cell)).append(" | "));
                    System.out.println(line);
                }
            }
        }
    }

    private static void step(String title) {
        System.out.println();
        System.out.println("== " + title);
    }

    /** Exports the form's report and prints the workbook, then exports an empty report of the same form. */
    private static void exportThenEmptyExport(FormHost form, String formId, String operation) throws Exception {
        form.operate(operation);
        // Takes the first download, the workbook from the export just run.
        printWorkbook(form.getView().getDownloads().get(0));
        // A fresh form of the same kind with no rows, so the export meets the empty-report case.
        FormHost empty = FormHost.open(formId);
        empty.query(rows(formId));
        empty.operate(operation);
    }

    private static void incomeReport() throws Exception {
        String[] refFields = {"refpaydirection", "refcontract", "refproject", "ref_changeamount", "ref_totalunsettleamount", "reftotalunrealoftaxamount"};
        String[] itemFields = {"collectitem", "collecttype", "collectway", "collectamount", "plancollecttime", "nodesetting", "nodesettingsource",
                "taskcompletestatus", "itemname", "remarks"};
        // Set before opening, so the first contract and project links pass the team check.
        RequestContext.get().setCurrUserId(1001L);
        FormHost form = FormHost.open("pmct_incontractrpt");
        // ic1 and ic2 become rows 1 and 2 for clickRow and clickLink.
        DynamicObjectCollection rows = rows("pmct_incontractrpt", ic1, ic2);
        step("income report: derived amounts");
        form.query(rows);
        printRows("report", rows, "contract", "allchangeamount", "totalunsettleamount", "totalunrealoftaxamount", "uninvoiceamt", "sumuninvoiceamt");

        step("income report: row details: row 2, then row 1, then no row");
        // Clicking row 2 before row 1 shows that a click replaces the grids: they end up holding
        // only ic1's related oc1 and items 201 and 202.
        form.clickRow(2);
        form.clickRow(1);
        printRows("entryentity", form.getView().getModel().getEntryEntity("entryentity"), refFields);
        printRows("collectitementry", form.getView().getModel().getEntryEntity("collectitementry"), itemFields);
        // Row -1 selects no row and empties both detail grids.
        form.clickRow(-1);
        printCounts("after row -1", form, "collectitementry");

        step("income report: contract link: a team member, a user outside the team, then the parameter off");
        // Three clicks on ic1: as 1001 the contract opens, as 1002 a tip appears instead, and with
        // teamperm off it opens for 1002 too.
        form.clickLink("contract", 1);
        RequestContext.get().setCurrUserId(1002L);
        form.clickLink("contract", 1);
        teamPermParam.set("teamperm", false);
        form.clickLink("contract", 1);
        teamPermParam.set("teamperm", true);
        RequestContext.get().setCurrUserId(1001L);

        step("income report: related-contract link");
        // Reselects row 1, since row -1 emptied the related grid that the entry link at index 0
        // reads.
        form.clickRow(1);
        form.clickEntryLink("entryentity", "refcontract", 0);

        step("income report: project links: with an approval, without one, from the related contract");
        // Row 1's project has an approval and opens the kanban, row 2's opens the project form,
        // and the entry link opens oc1's project.
        form.clickLink("project", 1);
        form.clickLink("project", 2);
        form.clickEntryLink("entryentity", "refproject", 0);

        step("income report: node-setting detail: an old task version, a WBS, a work execution");
        // viewDetail returns whether the platform's own view was cancelled; old task 90 is opened
        // as its latest version, 91.
        System.out.println("  platform view cancelled: " + form.viewDetail("nodesetting", 0, 90L));
        form.viewDetail("nodesetting", 1, 71L);
        // Switches the items to ic2, whose first item has work execution 81 as its node.
        form.clickRow(2);
        form.viewDetail("nodesetting", 0, 81L);

        step("income report: refresh");
        form.operate("refresh");
        printCounts("after refresh", form, "collectitementry");

        step("income report: export, then export of an empty report");
        exportThenEmptyExport(form, "pmct_incontractrpt", "exportdata");
    }

    private static void expenseReport() throws Exception {
        String[] refFields = {"refpaydirection", "refcontract", "refproject", "ref_changeamount", "ref_totalunsettleamount", "reftotalunrealoftaxamount"};
        String[] itemFields = {"payitem", "paytype", "payway", "payamountoftax", "planpaytime", "paynodesetting", "nodesettingsource",
                "taskcompletestatus", "itemname", "remarks"};
        // Runs as user 1001, which incomeReport restored.
        FormHost form = FormHost.open("pmct_outcontractrpt");
        DynamicObjectCollection rows = rows("pmct_outcontractrpt", oc1, oc2);
        step("expense report: derived amounts and audited payment applications");
        form.query(rows);
        printRows("report", rows, "contract", "allchangeamount", "totalunsettleamount", "totalunrealoftaxamount", "uninvoiceamt",
                "sumuninvoiceamt", "totalapplyoftaxamount");

        step("expense report: row details: row 1");
        // Row 1 is oc1, whose only audited pay item is 301.
        form.clickRow(1);
        printRows("entryentity", form.getView().getModel().getEntryEntity("entryentity"), refFields);
        printRows("payitementryentity", form.getView().getModel().getEntryEntity("payitementryentity"), itemFields);

        step("expense report: contract link: a team member, then a user outside the team");
        // As 1002, who is on no team, the link shows a tip; 1001 is then set back.
        form.clickLink("contract", 1);
        RequestContext.get().setCurrUserId(1002L);
        form.clickLink("contract", 1);
        RequestContext.get().setCurrUserId(1001L);

        step("expense report: related-contract link");
        // The related grid still holds row 1's details, so no reselect is needed.
        form.clickEntryLink("entryentity", "refcontract", 0);

        step("expense report: project links: with an approval, then a contract with no project");
        form.clickLink("project", 1);
        // oc2 has no project, the case this second link exercises.
        form.clickLink("project", 2);

        step("expense report: pay node-setting detail: the latest task version");
        form.viewDetail("paynodesetting", 0, 91L);

        step("expense report: filter search");
        form.search();
        printCounts("after search", form, "payitementryentity");

        step("expense report: refresh");
        // Row 2 is oc2 with one audited pay item, 303, printed before refresh to compare with the
        // counts after it.
        form.clickRow(2);
        System.out.println("  row 2: " + form.getView().getModel().getEntryEntity("payitementryentity").size() + " item(s)");
        form.operate("refresh");
        printCounts("after refresh", form, "payitementryentity");

        step("expense report: export, then export of an empty report");
        // The expense report exports with exportexcel, where the income report uses exportdata.
        exportThenEmptyExport(form, "pmct_outcontractrpt", "exportexcel");
    }
}
