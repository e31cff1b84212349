/*
 * Backs a report of outgoing contracts. Each report row gets derived amounts, and approved
 * payment-application totals are added to it. Clicking a row reloads two detail entries from the
 * database: contracts linked to the selected one ("entryentity") and its checked pay items
 * ("payitementryentity"). Search, refresh and row clicks all clear those two entries first,
 * because the loaders append rows to whatever the entries already hold. Hyperlinks open the
 * contract, a linked contract or a project view after a team-permission check. The "exportexcel"
 * operation writes the list, pay items and related contracts to a three-sheet workbook, uploads it
 * and starts a browser download.
 */
package kd.pmgt.pmct.report.form;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper;
import kd.pmgt.pmbs.common.enums.CtrlStrategyEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.DetailBillUtils;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * 说明：报表
 */
public class OutContractReportFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, RowClickEventListener {

    /**
     * Captions for the pay-item sheet header, read by index in setPayPlanSheet. Index 0 and 1 are
     * the contract number and name; each later caption must sit at the same index as its field key
     * in the array that setPayPlanSheet builds from the pay-item grid. The 22 captions are loaded
     * in the current locale when the plugin instance is created.
     */
    private String[] payPlanTitle = {ResManager.loadKDString("合同编号", "OutContractReportFormPlugin_5", "pmgt-pmct-report", new Object[0]),//合同编号
            ResManager.loadKDString("合同名称", "OutContractReportFormPlugin_6", "pmgt-pmct-report", new Object[0]),//合同名称
            ResManager.loadKDString("支出类型", "OutContractReportFormPlugin_7", "pmgt-pmct-report", new Object[0]),//支出类型
            ResManager.loadKDString("支付频次", "OutContractReportFormPlugin_8", "pmgt-pmct-report", new Object[0]),//支付频次
            ResManager.loadKDString("付款方式", "OutContractReportFormPlugin_9", "pmgt-pmct-report", new Object[0]),//付款方式
            ResManager.loadKDString("付款比例（%）", "OutContractReportFormPlugin_10", "pmgt-pmct-report", new Object[0]),//付款比例（%）
            ResManager.loadKDString("含税金额", "OutContractReportFormPlugin_11", "pmgt-pmct-report", new Object[0]),//含税金额
            ResManager.loadKDString("计划付款日期", "OutContractReportFormPlugin_12", "pmgt-pmct-report", new Object[0]),//计划付款日期
            ResManager.loadKDString("付款节点设置", "OutContractReportFormPlugin_64", "pmgt-pmct-report", new Object[0]),//付款节点设置
            ResManager.loadKDString("控制策略", "OutContractReportFormPlugin_65", "pmgt-pmct-report", new Object[0]),//控制策略
            ResManager.loadKDString("任务完成状态", "OutContractReportFormPlugin_66", "pmgt-pmct-report", new Object[0]),//任务完成状态
            ResManager.loadKDString("条目名称", "OutContractReportFormPlugin_67", "pmgt-pmct-report", new Object[0]),//条目名称
            ResManager.loadKDString("已申请金额", "OutContractReportFormPlugin_68", "pmgt-pmct-report", new Object[0]),//已申请金额
            ResManager.loadKDString("已申请金额（含在途）", "OutContractReportFormPlugin_69", "pmgt-pmct-report", new Object[0]),//已申请金额（含在途）
            ResManager.loadKDString("可申请金额", "OutContractReportFormPlugin_70", "pmgt-pmct-report", new Object[0]),//可申请金额
            ResManager.loadKDString("已报销金额", "OutContractReportFormPlugin_13", "pmgt-pmct-report", new Object[0]),//已报销金额
            ResManager.loadKDString("已报销金额(含在途)", "OutContractReportFormPlugin_60", "pmgt-pmct-report", new Object[0]),//已报销金额(含在途)
            ResManager.loadKDString("可报销金额", "OutContractReportFormPlugin_61", "pmgt-pmct-report", new Object[0]),//可报销金额
            ResManager.loadKDString("已支付金额", "OutContractReportFormPlugin_14", "pmgt-pmct-report", new Object[0]),//已支付金额
            ResManager.loadKDString("已支付金额(含在途)", "OutContractReportFormPlugin_62", "pmgt-pmct-report", new Object[0]),//已支付金额(含在途)
            ResManager.loadKDString("未支付金额", "OutContractReportFormPlugin_63", "pmgt-pmct-report", new Object[0]),//未支付金额
            ResManager.loadKDString("说明", "OutContractReportFormPlugin_16", "pmgt-pmct-report", new Object[0])};//说明


    /**
     * Runs on each fetched page of report rows. It fills the derived amount columns row by row,
     * then adds applied amounts with one batched query for the whole page.
     */
    @Override
    public void processRowData(String key, DynamicObjectCollection dycol, ReportQueryParam reportQueryParam) {
        // The base class runs first, so the rows are already populated when the amounts below are
        // read.
        super.processRowData(key, dycol, reportQueryParam);
        // Each amount read in this loop must be non-null, since the BigDecimal arithmetic here has
        // no null guard.
        for (DynamicObject dyn : dycol) {
            BigDecimal totalRevisionOfTaxAmount = dyn.getBigDecimal("totalrevisionoftaxamount");
            BigDecimal totalClaimOfTaxAmount = dyn.getBigDecimal("totalclaimoftaxamount");
            BigDecimal totalAdditionOfTaxAmt = dyn.getBigDecimal("totaladditionoftaxamt");
            // Total change is revision plus claim plus addition. For example, 100 + 20 + 5 gives
            // 125.
            dyn.set("allchangeamount",totalRevisionOfTaxAmount.add(totalClaimOfTaxAmount).add(totalAdditionOfTaxAmt));

            BigDecimal totalOfTaxAmount = dyn.getBigDecimal("totaloftaxamount");//合同总金额
            BigDecimal totalSettleOfTaxAmount = dyn.getBigDecimal("totalsettleoftaxamount");//已结算金额
            // Unsettled amount is the contract total minus the settled amount. With total 1000 and
            // settled 600 it is 400.
            dyn.set("totalunsettleamount",totalOfTaxAmount.subtract(totalSettleOfTaxAmount)); //未结算金额

            BigDecimal totalRealOfTaxAmount = dyn.getBigDecimal("totalrealoftaxamount");//已支付金额
            // Unpaid amount is measured against the settled amount, not the contract total. With
            // settled 600 and paid 450 it is 150.
            dyn.set("totalunrealoftaxamount",totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount));//未支付金额

            BigDecimal totalInvoiceOftaxAmount = dyn.getBigDecimal("totalinvoiceoftaxamount");//已收票金额
            // Uninvoiced amount is settled minus invoiced. With settled 600 and invoiced 500 it is
            // 100.
            dyn.set("uninvoiceamt",totalSettleOfTaxAmount.subtract(totalInvoiceOftaxAmount));//未收票金额
            // Invoiceable amount is the contract total minus invoiced. With total 1000 and
            // invoiced 500 it is 500.
            dyn.set("sumuninvoiceamt",totalOfTaxAmount.subtract(totalInvoiceOftaxAmount));//可收票金额
        }
        // 处理已申请金额
        handleApplyAmount(dycol);
    }

    /**
     * 处理已申请金额
     * @param dycol
     */
    protected void handleApplyAmount(DynamicObjectCollection dycol){
        // Adds to each row's totalapplyoftaxamount the sum of curpaytotal over audited payment
        // applications for that row's contract. Example: contract 42 has two audited applications
        // of 100 and 250, so the map holds 42→350, and a row showing 200 becomes 550. Rows whose
        // contract has no audited application keep their value.
        Map<Object,BigDecimal> amountMap = new HashMap<>(16);
        // Every row must carry a contract, or getPkValue fails. Duplicate ids are harmless in the
        // "in" filter.
        List<Object> contractIds = dycol.stream().map(e->e.getDynamicObject("contract").getPkValue()).collect(Collectors.toList());
        // An empty page skips the query, leaves the map empty and changes no rows.
        if(contractIds.size()>0) {
            QFilter qFilter = new QFilter("contract", "in", contractIds);
            // Only applications in bill status C count. Draft and submitted applications are left
            // out.
            qFilter.and(new QFilter("billstatus", "=", BillStatus.C));
            // One load covers every contract on the page, so the query count does not grow with
            // the number of rows.
            DynamicObject[] payments = BusinessDataServiceHelper.load("pmct_applymentpay",
                    "contract,curpaytotal",
                    new QFilter[]{qFilter});
            Object contractId;
            BigDecimal curPayTotal;
            for(DynamicObject payment:payments){
                contractId = payment.getDynamicObject("contract").getPkValue();
                curPayTotal = payment.getBigDecimal("curpaytotal");
                // Several applications for one contract are summed into a single map entry.
                if(amountMap.containsKey(contractId)){
                    amountMap.put(contractId,amountMap.get(contractId).add(curPayTotal));
                }else{
                    amountMap.put(contractId,curPayTotal);
                }
            }
        }
        BigDecimal applymentPay;
        DynamicObject contract;
        // The second pass applies the sums. Two rows with the same contract would each receive the
        // full sum.
        for (DynamicObject dyn : dycol) {
            contract=dyn.getDynamicObject("contract");
            applymentPay = amountMap.get(contract.getPkValue());
            if(applymentPay!=null){
                dyn.set("totalapplyoftaxamount",dyn.getBigDecimal("totalapplyoftaxamount").add(applymentPay));
            }
        }
    }

    @Override
    public void afterQuery(ReportQueryParam reportQueryParam) {
        super.afterQuery(reportQueryParam);
    }

    /**
     * Clearing both detail entries on a new search keeps details from the previous selection from
     * showing next to a new result set.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // 清空参照合同分录
        this.getModel().deleteEntryData("entryentity");
        // 清空付款条目分录
        this.getModel().deleteEntryData("payitementryentity");
    }

    /**
     * Hyperlink clicks from the report list and from the linked-contract entry both go to
     * hyperLinkClick, which tells them apart by field name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // "reportlistap" is the report list control that the row-click, hyperlink and export code
        // all read from.
        ReportList list = getControl("reportlistap");
        // 监听报表列表中的超链接点击事件
        list.addHyperClickListener(this);
        // 监听报表列表中的行点击事件
        list.addRowClickListener(this);
        // 监听参照合同分录中的超链接点击事件
        EntryGrid entryentity = getControl("entryentity");
        // Only the linked-contract entry gets a hyperlink listener here, which is how refcontract
        // and refproject links reach hyperLinkClick.
        entryentity.addHyperClickListener(this);

        // The detail view of the pay-item node-setting field is replaced, because the referenced
        // object can belong to different entities depending on the pay item's nodesettingsource.
        BasedataEdit paynodeSetting = this.getControl("paynodesetting");
        paynodeSetting.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            // Cancelling stops the default detail form, so exactly one view is opened by the
            // branches below.
            beforeF7ViewDetailEvent.setCancel(true);
            int rowKey = beforeF7ViewDetailEvent.getRowKey();
            // The row key indexes the pay-item entry, whose nodesettingsource was stored by
            // loadPayItemEntry. It decides which entity the clicked id belongs to.
            DynamicObject payItemEntryRow = this.getModel().getEntryRowEntity("payitementryentity", rowKey);
            String nodeSettingSource = payItemEntryRow.getString("nodesettingsource");
            // For a task source, the task view must show the latest version of the task, so the
            // loaded task's version flag is checked first.
            if (NodeSettingSourceEnum.PMBS_TASK.getValue().equals(nodeSettingSource)) {
                //任务直接展示任务视图。
                DynamicObject task = BusinessDataServiceHelper.loadSingle(NodeSettingSourceEnum.PMBS_TASK.getValue(),
                        "islatest,sourcetask",
                        new QFilter[]{new QFilter("id", "in", beforeF7ViewDetailEvent.getPkId())});
                // If no task matches the id, nothing is shown and the default view has already
                // been cancelled.
                if (task != null) {
                    boolean islatest = task.getBoolean("islatest");
                    // A task that is already the latest version is opened directly.
                    if (islatest) {
                        this.getView().showForm(DetailBillUtils.viewDetail("pmpt_reporttaskview", task.getPkValue()));
                    } else {
                        //如果不为最新版本，需要再次查询同一源单id最新数据
                        task = BusinessDataServiceHelper.loadSingle(NodeSettingSourceEnum.PMBS_TASK.getValue(),
                                "islatest,sourcetask",
                                new QFilter[]{new QFilter("sourcetask", "in", task.get("sourcetask.id")),
                                        new QFilter("islatest", "=", DefaultEnum.YES.getValue())});
                        // A task that is not the latest is replaced by the latest record sharing
                        // its sourcetask. If none is found, nothing opens.
                        if (task != null) {
                            this.getView().showForm(DetailBillUtils.viewDetail("pmpt_reporttaskview", task.getPkValue()));

                        }
                    }
                }
            } else if ("pmbs_wbs".equals(nodeSettingSource)) {
                this.getView().showForm(DetailBillUtils.viewDetail("pmbs_wbs", beforeF7ViewDetailEvent.getPkId()));
            } else {
                // Any other source, including a null one, is treated as a work execution record.
                this.getView().showForm(DetailBillUtils.viewDetail("pmbs_workexecution", beforeF7ViewDetailEvent.getPkId()));
            }
        });
    }


    /**
     * 处理行点击事件
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A negative row index means no valid row was clicked. The detail entries are cleared so
        // they do not describe a row that is no longer selected.
        int clickRowIndex = evt.getRow();
        if (clickRowIndex < 0) {
            this.getModel().deleteEntryData("entryentity");
            this.getModel().deleteEntryData("payitementryentity");
            return;
        }
        // Both loaders below append to the existing entries, so clearing first keeps the rows of
        // earlier clicks out.
        this.getModel().deleteEntryData("entryentity");
        this.getModel().deleteEntryData("payitementryentity");
        ReportList list = getControl("reportlistap");
        // The contract comes from the report model at the clicked row, not from the form model.
        DynamicObject contract = (DynamicObject) list.getReportModel().getValue(clickRowIndex, "contract");
        loadRefContractEntry(contract);
        loadPayItemEntry(contract);
    }

    /**
     * 根据显示的合同编号 获取参照其的支付/收入合同
     *
     * @param contract 显示合同
     */
    @NotNull
    public void loadRefContractEntry(DynamicObject contract) {
        // Loads contracts linked to the given one in both directions. It finds contracts whose
        // "contract" field points to it, and also the contract it points to itself, if any. The
        // results are appended to "entryentity" with derived amounts and the grid is refreshed.
        QFilter filter = new QFilter("contract", "=", contract.getPkValue());//查详情界面点击展示带出的出合同
        if (null != contract.getDynamicObject("contract")) { //合同变更生成的支出合同
            // The or-branch adds the referenced contract, so a contract produced by a change also
            // lists the contract it came from.
            filter.or(new QFilter("id", "=", contract.getDynamicObject("contract").getPkValue()));//查原合同
        }
        String selector = "project,billstatus,createorg,currency,contracttype,originaloftaxamount," +
                "totaloftaxamount,totalsettleoftaxamount,totalapplyoftaxamount,totalrealoftaxamount," +
                "totalinvoiceoftaxamount,totalclaimoftaxamount,totalrevisionoftaxamount,paydirection,totaladditionoftaxamt";
        // Contracts are read through the pmct_contractf7 entity with only the fields used below.
        DynamicObject[] contracts = BusinessDataServiceHelper.load("pmct_contractf7", selector,
                new QFilter[]{filter});

        // New rows are built with the entry's own dynamic type so they can be added to this
        // collection.
        DynamicObjectCollection outContractCol = this.getModel().getEntryEntity("entryentity");
        DynamicObjectType outContEntryDT = outContractCol.getDynamicObjectType();
        for (DynamicObject cont : contracts) {
            DynamicObject outContEntry = new DynamicObject(outContEntryDT);
            // hyperLinkClick compares this localized label with the "支出合同" text to choose between
            // the outgoing and incoming contract forms, so the two texts must stay identical.
            outContEntry.set("refpaydirection", PayDirectionEnum.OUT.getValue().equals(cont.getString("paydirection")) ? ResManager.loadKDString("支出合同", "OutContractReportFormPlugin_0", "pmgt-pmct-report", new Object[0]) : ResManager.loadKDString("收入合同", "OutContractReportFormPlugin_1", "pmgt-pmct-report", new Object[0]));
            outContEntry.set("refcontract", cont);
            // These amounts feed the subtractions below and must be non-null.
            BigDecimal totalAmt = cont.getBigDecimal("totaloftaxamount");
            // 累计变动金额
            BigDecimal totalClaimAmt = cont.getBigDecimal("totalclaimoftaxamount");
            BigDecimal totalAdditionOfTaxAmt = cont.getBigDecimal("totaladditionoftaxamt");
            BigDecimal totalRevisionAmt = cont.getBigDecimal("totalrevisionoftaxamount");
            BigDecimal totalSettleAmt = cont.getBigDecimal("totalsettleoftaxamount");
            BigDecimal totalRealAmt = cont.getBigDecimal("totalrealoftaxamount");
            BigDecimal totalInvoiceAmt = cont.getBigDecimal("totalinvoiceoftaxamount");

            outContEntry.set("refcurrency", cont.getDynamicObject("currency"));
            outContEntry.set("refproject", cont.getDynamicObject("project"));
            outContEntry.set("ref_originaloftaxamount", cont.get("originaloftaxamount"));//合同初始金额①
            // Total change ② is claim plus revision plus addition, matching the allchangeamount
            // formula in processRowData.
            outContEntry.set("ref_changeamount", totalClaimAmt.add(totalRevisionAmt).add(totalAdditionOfTaxAmt));//累计变动金额②
            outContEntry.set("ref_totaloftaxamount", totalAmt);//合同总金额③
            outContEntry.set("reftotalsettleoftaxamount", totalSettleAmt);//累计结算金额④
            // Remaining amount is ③ minus ④. For example, 1000 - 600 gives 400.
            outContEntry.set("ref_totalunsettleamount", totalAmt.subtract(totalSettleAmt));//合同剩余金额③-④
            outContEntry.set("ref_totalapplyoftaxamount", cont.getBigDecimal("totalapplyoftaxamount"));//累计付款申请金额⑥
            outContEntry.set("ref_totalrealoftaxamount", totalRealAmt);//累计实付金额⑦
            // Payable amount is ④ minus ⑦, measured against settlement. For example, 600 - 450
            // gives 150.
            outContEntry.set("reftotalunrealoftaxamount", totalSettleAmt.subtract(totalRealAmt));//累计应付金额④-⑦
            outContEntry.set("ref_totalinvoiceoftaxamt", totalInvoiceAmt);//累计收票金额⑨
            // Uninvoiced amount ⑩ is settlement minus invoiced. For example, 600 - 500 gives 100.
            outContEntry.set("ref_uninvoiceamt", totalSettleAmt.subtract(totalInvoiceAmt));//剩余未收票金额⑩
            outContractCol.add(outContEntry);
        }
        // The entry cache is updated before the view refresh, so the grid redraws from the rows
        // just added.
        this.getModel().updateEntryCache(outContractCol);
        this.getView().updateView("entryentity");
    }

    /**
     * 加载付款条目
     */
    public void loadPayItemEntry(DynamicObject contract) {
        // Shows only checked pay items of the clicked contract. Each item's node-setting
        // completion status is looked up from a map built once for all loaded items.
        QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] payItems = BusinessDataServiceHelper.load("pmbs_contractpayitem",
                "paytype,payfeq,payway,paypercent,payamount,planpaytime,remarks,reimbursedamt,paidamt,currency,reimbursedcomamt,reimbursableamt,paidcomamt,unpaidamt," +
                        "nodesetting,nodesettingsource,taskcompletestatus,name,appliedamt,appliedcomamt,appliableamt",
                new QFilter[]{contractFilter, statusFilter});
        DynamicObjectCollection payItemEntryEntity = this.getModel().getEntryEntity("payitementryentity");
        DynamicObjectType payItemEntryDT = payItemEntryEntity.getDynamicObjectType();
        // The completion map is keyed first by node-setting source entity, then by node primary
        // key. Building it once avoids a lookup per item.
        Map<String, Map<Object, String>> srcObjCompleteMap = ContractPayItemHelper.getSrcObjCompleteMap(payItems);
        for (DynamicObject payItem : payItems) {
            DynamicObject payItemEntry = new DynamicObject(payItemEntryDT);
            payItemEntry.set("payitem", payItem);
            payItemEntry.set("itemcurrency", payItem.getDynamicObject("currency"));
            payItemEntry.set("paytype", payItem.getString("paytype"));
            payItemEntry.set("payfeq", payItem.getString("payfeq"));
            payItemEntry.set("payway", payItem.getDynamicObject("payway"));
            payItemEntry.set("paypercent", payItem.getString("paypercent"));
            payItemEntry.set("payamountoftax", payItem.get("payamount"));
            payItemEntry.set("planpaytime", payItem.getDate("planpaytime"));
            DynamicObject nodeSetting = payItem.getDynamicObject("nodesetting"); //付款节点设置
            payItemEntry.set("paynodesetting", nodeSetting);
            String nodeSettingSource = payItem.getString("nodesettingsource");
            // The source is stored on the entry row because the node-setting detail listener in
            // registerListener reads it back to pick a form.
            payItemEntry.set("nodesettingsource", nodeSettingSource);
            // Without a node setting, taskcompletestatus is left unset. With one whose source has
            // no map entry, it is set to an empty string.
            if (nodeSetting != null) {
                Map<Object, String> nodeObjCompMap = srcObjCompleteMap.get(nodeSettingSource);
                payItemEntry.set("taskcompletestatus", nodeObjCompMap != null ? nodeObjCompMap.get(nodeSetting.getPkValue()) : "");
            }
            payItemEntry.set("appliedamt", payItem.get("appliedamt"));
            payItemEntry.set("appliedcomamt", payItem.get("appliedcomamt"));
            payItemEntry.set("appliableamt", payItem.get("appliableamt"));
            payItemEntry.set("reimbursedamt", payItem.get("reimbursedamt"));
            payItemEntry.set("reimbursedcomamt", payItem.get("reimbursedcomamt"));
            payItemEntry.set("reimbursableamt", payItem.get("reimbursableamt"));
            payItemEntry.set("paidamt", payItem.get("paidamt"));
            payItemEntry.set("paidcomamt", payItem.get("paidcomamt"));
            payItemEntry.set("unpaidamt", payItem.get("unpaidamt"));
            // The item name is copied as a locale string so every language value is kept.
            payItemEntry.set("itemname", payItem.getLocaleString("name"));
            payItemEntry.set("remarks", payItem.get("remarks"));
            payItemEntryEntity.add(payItemEntry);
        }
        // As in loadRefContractEntry, the cache is updated first and then the grid view is
        // refreshed.
        this.getModel().updateEntryCache(payItemEntryEntity);
        this.getView().updateView("payitementryentity");
    }

    /**
     * 超链接点击事件
     *
     * @param event
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // For "contract" and "project" the row index refers to the report list. For "refcontract"
        // and "refproject" it refers to the linked-contract entry in the form model.
        String fieldName = event.getFieldName();
        int rowIndex = event.getRowIndex();
        ReportList list = getControl("reportlistap");
        if (fieldName.equals("contract")) {
            DynamicObject contract = (DynamicObject) list.getReportModel().getValue(rowIndex, fieldName);

            //权限校验
            DynamicObject project =contract.getDynamicObject("project");
            boolean teamPermSysParam = ProjectPermFilterHelper.getTeamPermSysParam();
            if (project!=null && teamPermSysParam) {
                long projectId = Long.parseLong(project.getPkValue().toString());
                Map<String, String> permMap = ProjectTeamPermissionHelper.judgeIsHasProOpPerm( projectId,  "pmct_outcontractrpt","reportquery", RequestContext.get().getCurrUserId());
                // A "noHasPerm" key means access is denied, and its value is the message shown to
                // the user.
                if (permMap.containsKey("noHasPerm")) {
                    this.getView().showTipNotification( permMap.get("noHasPerm") );
                    return;
                }
            }

            // The report contract always opens as an outgoing contract, read-only, in a new main
            // tab.
            long id = contract.getLong("id");
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("formId", "pmct_outcontract");
            map.put("pkId", String.valueOf(id));
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        } else if (fieldName.equals("refcontract")) {
            // A linked contract is read from the entry model at the clicked row.
            DynamicObject contract = (DynamicObject) this.getModel().getValue(fieldName, rowIndex);
            long id = contract.getLong("id");
            Map<String, Object> map = new HashMap<>(16);
            // The form is outgoing when the row's direction label equals the "支出合同" text written
            // by loadRefContractEntry. Otherwise it is the incoming contract form.
            map.put("formId", ResManager.loadKDString("支出合同", "OutContractReportFormPlugin_0", "pmgt-pmct-report", new Object[0]).equals(getModel().getValue("refpaydirection", rowIndex)) ? "pmct_outcontract" : "pmct_incontract");
            map.put("pkId", Long.toString(id));
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        } else if (fieldName.equals("project") || fieldName.equals("refproject")) {
            DynamicObject project;
            if(StringUtils.equals("project",fieldName)){
                project = (DynamicObject)list.getReportModel().getValue(rowIndex, fieldName);
            }else {
                project = (DynamicObject) this.getModel().getValue(fieldName, rowIndex);
            }
            // A row without a project does nothing.
            if (project == null) {
                return;
            }
            Long projectId = project.getLong("id");

            //权限校验
            boolean teamPermSysParam = ProjectPermFilterHelper.getTeamPermSysParam();
            // Here the check depends only on the system parameter, since the project is already
            // known to be non-null.
            if (teamPermSysParam) {
                Map<String, String> permMap = ProjectTeamPermissionHelper.judgeIsHasProOpPerm(projectId, "pmct_outcontractrpt", "reportquery", RequestContext.get().getCurrUserId());
                if (permMap.containsKey("noHasPerm")) {
                    this.getView().showTipNotification(permMap.get("noHasPerm"));
                    return;
                }
            }

            // If the project has an approval record, its kanban opens with the approval id as a
            // custom parameter. Otherwise the basic project record opens read-only in a modal.
            DynamicObject proApproval = QueryServiceHelper.queryOne("pmas_pro_approval",
                    "id,pro",
                    new QFilter[]{new QFilter("pro", "=", projectId)});
            if (proApproval != null) {
                Map<String, Object> map = new HashMap<>(16);
                Map<String, Object> custormMap = new HashMap<>(16);
                custormMap.put("proAppId", proApproval.getString("id"));
                map.put("formId", "pmba_projectkanban");
                map.put("customParams", custormMap);
                FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            } else {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("formId", "bd_project");
                map.put("pkId", projectId.toString());
                FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * 处理点击动作
     *
     * @param args
     * @throws KDBizException
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) throws KDBizException {
        // Both branches act before the platform runs the operation. "refresh" clears the detail
        // entries so stale details do not sit beside reloaded rows.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        if (StringUtils.equals(key, "refresh")) {
            this.getModel().deleteEntryData("entryentity");
            this.getModel().deleteEntryData("payitementryentity");
        } else if (StringUtils.equals(key, "exportexcel")) {
            // The export needs no form data beyond the report list and the grid definitions, and
            // it reloads the detail data per contract.
            this.exportExcel();
        }
    }

    /**
     * Builds the workbook in three steps. It creates the sheets and styles, then writes the header
     * rows, where the pay-item and related-contract header builders return field-key arrays. It
     * then walks every report row, writing one list row plus that contract's related-contract and
     * pay-item rows. The finished file is uploaded to attachment storage and downloaded. With no
     * report rows it only shows a tip.
     */
    private void exportExcel() {
        XSSFWorkbook xssfWorkbook = new XSSFWorkbook();
        // The report entity's metadata is used by the writers to find each field key's property
        // type. That type decides whether a value is translated as a combo item or formatted as an
        // amount.
        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmct_outcontractrpt");
        ReportList reportList = this.getControl("reportlistap");
        int rowCount = reportList.getReportModel().getRowCount();
        if (rowCount > 0) {
            // Sheet order in the file is the list, then pay items, then related contracts.
            XSSFSheet contractReportSheet = xssfWorkbook.createSheet(ResManager.loadKDString("支出合同一览表", "OutContractReportFormPlugin_2", "pmgt-pmct-report", new Object[0]));
            XSSFSheet payPlanSheet = xssfWorkbook.createSheet(ResManager.loadKDString("付款条目", "OutContractReportFormPlugin_50", "pmgt-pmct-report", new Object[0]));
            XSSFSheet contractSheet = xssfWorkbook.createSheet(ResManager.loadKDString("关联合同", "OutContractReportFormPlugin_17", "pmgt-pmct-report", new Object[0]));

            //设置标题样式
            XSSFFont font = xssfWorkbook.createFont();
            font.setFontHeightInPoints((short) 16);
            font.setBold(Boolean.TRUE);
            XSSFCellStyle parentStyle = xssfWorkbook.createCellStyle();
            parentStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            parentStyle.setAlignment(HorizontalAlignment.CENTER);
            parentStyle.setFont(font);
            //设置表头和数值样式
            XSSFFont subfont = xssfWorkbook.createFont();
            subfont.setFontName(ResManager.loadKDString("微软雅黑", "OutContractReportFormPlugin_3", "pmgt-pmct-report", new Object[0]));
            subfont.setFontHeightInPoints((short) 12);
            XSSFCellStyle dataStyle = xssfWorkbook.createCellStyle();
            dataStyle.setAlignment(HorizontalAlignment.LEFT);
            dataStyle.setFont(subfont);

            //支出合同一览表
            //过滤不需要序列化的字段
            List<String> excludeColumnList = Arrays.asList("currency","totalrevisionoftaxamount","totalclaimoftaxamount","totaladditionoftaxamt");
            // Excluded columns are removed before the caption and key arrays are built, so index i
            // in title, numbers and the sheet column all refer to the same field.
            List<AbstractReportColumn> columns = reportList.getColumns();
            Iterator<AbstractReportColumn> iterator = columns.iterator();
            while (iterator.hasNext()) {
                ReportColumn field = (ReportColumn) iterator.next();
                String fieldKey = field.getFieldKey();
                if (excludeColumnList.contains(fieldKey)) {
                    iterator.remove();
                }
            }
            // title and numbers are parallel arrays: title[i] is the caption and numbers[i] is the
            // field key that writeData reads for column i.
            int size = columns.size();
            String[] title = new String[size];
            String[] numbers = new String[size];
            int index = 0;
            for (AbstractReportColumn column : columns) {
                title[index] = column.getCaption().getLocaleValue();
                numbers[index] = ((ReportColumn) column).getFieldKey();
                index++;
            }
            XSSFRow row = contractReportSheet.createRow(0);
            // The title spans every exported column. With 12 columns the merged range is row 0,
            // columns 0 to 11.
            CellRangeAddress callRangeAddress = new CellRangeAddress(0, 0, 0, size - 1);
            XSSFCell outCell = row.createCell(0);
            outCell.setCellStyle(parentStyle);
            outCell.setCellValue(ResManager.loadKDString("支出合同一览表", "OutContractReportFormPlugin_2", "pmgt-pmct-report", new Object[0]));
            setMergedRegion(callRangeAddress, contractReportSheet);
            row.setHeightInPoints(35);
            XSSFRow headRow = contractReportSheet.createRow(1);
            headRow.setHeightInPoints(15);
            for (int i = 0; i < size; i++) {
                XSSFCell cell = headRow.createCell(i);
                cell.setCellValue(title[i]);
                cell.setCellStyle(dataStyle);
                // POI column widths are in 1/256 of a character, so 5320 is about 20.8 characters.
                contractReportSheet.setColumnWidth(i, 5320);
            }

            //关联合同
            EntryGrid contractEntry = this.getControl("entryentity");
            // Each sheet builder writes its two header rows and returns the field keys that its
            // row writer uses per column.
            String[] contractNumbers = setRelationContractSheet(contractSheet, parentStyle, dataStyle, contractEntry);

            //付款条目
            EntryGrid payItemEntry = this.getControl("payitementryentity");
            String[] payPlanNumbers = setPayPlanSheet(payPlanSheet, parentStyle, dataStyle, payItemEntry);

            //首行列表数据分行设置
            int startRow = 2, startCell = 0;
            //关联合同设置参数
            int contractStartRow = 2;
            //付款条目设置参数
            int payPlanStartRow = 2;
            //获取已审核的付款条目
            QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
            // Row indices passed to getRowData run from 1 through rowCount.
            for (int i = 1; i <= rowCount; i++) {
                DynamicObject rowData = reportList.getReportModel().getRowData(i);
                //填充一览表的数据
                writeData(dt, columns, numbers, contractReportSheet, dataStyle, startRow, startCell, rowData);
                // The list sheet gets exactly one row per report row.
                startRow += 1;
                DynamicObject contract = rowData.getDynamicObject("contract");
                //填充关联合同的数据
                contractStartRow = setRelationContractData(dt, contractSheet, dataStyle, contractNumbers, contractStartRow, contract);
                QFilter contractFilter = new QFilter("contract.id", "=", contract.getPkValue());
                String selector = "paytype,payfeq,payway,paypercent,payamount,planpaytime,reimbursedamt,paidamt," + "source,remarks,contract,currency,reimbursedcomamt,reimbursableamt,paidcomamt,unpaidamt" +
                        ",nodesetting,nodesettingsource,taskcompletestatus,name,ctrlstrategy,appliedamt,appliedcomamt,appliableamt";
                // Pay items are queried once per report row, so the export makes one pay-item
                // query and one related-contract query for each row.
                DynamicObject[] payPlans = BusinessDataServiceHelper.load("pmbs_contractpayitem", selector, new QFilter[]{contractFilter, statusFilter});
                if (payPlans != null && payPlans.length > 0) {
                    startCell = 0;
                    //填充付款条目的数据
                    for (DynamicObject payPlan : payPlans) {
                        // Each checked pay item gets its own row, with the contract number and
                        // name repeated in the first two columns.
                        writePayPlanData(dt, payPlanNumbers, payPlanSheet, dataStyle, payPlanStartRow, startCell, payPlan);
                        payPlanStartRow += 1;
                    }
                }
            }

            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // The file name embeds the export day formatted as yyyy-MM-dd.
            String fileName = String.format(ResManager.loadKDString("支出合同一览表-%s.xlsx", "OutContractReportFormPlugin_34", "pmgt-pmct-report", new Object[0]), dateFormat.format(date));
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                // The whole workbook is written to memory. A write failure becomes a business
                // exception with a localized message.
                xssfWorkbook.write(outputStream);
            } catch (IOException e) {
                throw new KDBizException(ResManager.loadKDString("写入数据异常", "OutContractReportFormPlugin_51", "pmgt-pmct-report", new Object[0]));
            }
            ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
            FileService service = FileServiceFactory.getAttachmentFileService();
            RequestContext ctx = RequestContext.getOrCreate();
            // A random UUID makes the stored path unique for each export, so files from repeated
            // exports do not collide.
            String filePath = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(), "pmct", "pmct_outcontractrpt_" + UUID.randomUUID().toString(), fileName);
            FileItem fileItem = new FileItem(fileName, filePath, inputStream);
            // The upload returns a storage path, which is turned into a full attachment URL before
            // the browser is told to download it.
            String url = service.upload(fileItem);
            url = UrlService.getAttachmentFullUrl(url);
            this.getView().download(url);
            try {
                outputStream.close();
            } catch (IOException e) {
                throw new KDBizException(ResManager.loadKDString("输出流关闭异常", "OutContractReportFormPlugin_52", "pmgt-pmct-report", new Object[0]));
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("数据导出成功。", "OutContractReportFormPlugin_71", "pmgt-pmct-report", new Object[0]));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "OutContractReportFormPlugin_72", "pmgt-pmct-report", new Object[0]));
        }
    }

    /**
     * Writes one related-contract sheet row per contract linked to the given report contract and
     * returns the next free row. The filter is the same two-way link used by loadRefContractEntry,
     * but the selector adds org, contractstatus, billno and billname for the extra sheet columns.
     * With no linked contracts the start row comes back unchanged.
     */
    public int setRelationContractData(MainEntityType dt, XSSFSheet contractSheet, XSSFCellStyle dataStyle,
                                        String[] contractNumbers, int contractStartRow, DynamicObject contract) {
        QFilter filter = new QFilter("contract", "=", contract.getPkValue());//查详情界面点击展示带出的出合同
        //合同变更生成的支出合同
        if (null != contract.getDynamicObject("contract")) {
            filter.or(new QFilter("id", "=", contract.getDynamicObject("contract").getPkValue()));//查原合同
        }
        String selector = "project,billstatus,createorg,currency,contracttype,originaloftaxamount," +
                "totaloftaxamount,totalsettleoftaxamount,totalapplyoftaxamount,totalrealoftaxamount," +
                "totalinvoiceoftaxamount,totalclaimoftaxamount,totalrevisionoftaxamount,paydirection," +
                "totaladditionoftaxamt,org,contractstatus,billno,billname";
        DynamicObject[] contracts = BusinessDataServiceHelper.load("pmct_contractf7", selector, new QFilter[]{filter});
        if (contracts != null && contracts.length > 0) {
            int contractStartCell = 0;
            for (DynamicObject relationContract : contracts) {
                // The report contract goes in as contractData, so every row repeats its number and
                // name in columns 0 and 1.
                writeContractData(dt, contractNumbers, contractSheet, dataStyle, contractStartRow, contractStartCell, relationContract, contract);
                contractStartRow += 1;
            }
        }
        return contractStartRow;
    }

    /**
     * Builds the pay-item sheet header from the pay-item grid definition. After removing the
     * excluded controls it uses two extra leading columns for contract number and name. It returns
     * keys where index 0 and 1 are "billno" and "billname", followed by the remaining grid keys in
     * grid order. Captions come from payPlanTitle by the same index, so the grid order must match
     * the caption order.
     */
    @NotNull
    public String[] setPayPlanSheet(XSSFSheet payPlanSheet, XSSFCellStyle parentStyle, XSSFCellStyle dataStyle, EntryGrid payItemEntry) {
        //付款条目表头准备
        List<Control> payItems = payItemEntry.getItems();
        // These grid controls hold references or internal values that have no column in the
        // export.
        List<String> excludeColumnList = Arrays.asList("payitem", "itemcurrency", "nodesettingsource", "source");
        Iterator<Control> iterator = payItems.iterator();
        while (iterator.hasNext()) {
            Control field = iterator.next();
            String fieldKey = field.getKey();
            if (excludeColumnList.contains(fieldKey)) {
                iterator.remove();
            }
        }
        // Two columns are added for the contract. With 20 remaining grid controls the sheet has 22
        // columns, one for each caption in payPlanTitle.
        int payPlanSize = payItems.size() + 2;
        XSSFRow payPlanRow = payPlanSheet.createRow(0);
        XSSFCell payPlanCell1 = payPlanRow.createCell(0);
        XSSFCell payPlanCell2 = payPlanRow.createCell(2);
        payPlanCell1.setCellStyle(parentStyle);
        payPlanCell1.setCellValue(ResManager.loadKDString("支出合同", "OutContractReportFormPlugin_0", "pmgt-pmct-report", new Object[0]));
        payPlanCell2.setCellStyle(parentStyle);
        //合并左右表头标题
        CellRangeAddress payPlanFirstCallRangeAddress = new CellRangeAddress(0, 0, 0, 1);
        setMergedRegion(payPlanFirstCallRangeAddress, payPlanSheet);
        payPlanCell2.setCellValue(ResManager.loadKDString("付款条目", "OutContractReportFormPlugin_50", "pmgt-pmct-report", new Object[0]));
        //合并左右表头标题
        CellRangeAddress payPlanSecondCallRangeAddress = new CellRangeAddress(0, 0, 2, payPlanSize - 1);
        setMergedRegion(payPlanSecondCallRangeAddress, payPlanSheet);
        payPlanRow.setHeightInPoints(35);
        XSSFRow payPlanHeadRow = payPlanSheet.createRow(1);
        payPlanHeadRow.setHeightInPoints(15);
        String[] payPlanNumbers = new String[payPlanSize];
        payPlanNumbers[0] = "billno";//合同编号
        payPlanNumbers[1] = "billname";//合同名称
        int index = 2;
        for (Control item : payItems) {
            // Each remaining grid item must be a FieldEdit, or the cast fails. Its key becomes the
            // field key for that column.
            FieldEdit column = (FieldEdit) item;
            payPlanNumbers[index] = column.getKey();
            index++;
        }
        for (int i = 0; i < payPlanSize; i++) {
            XSSFCell payPlanCell = payPlanHeadRow.createCell(i);
            // Header captions come from payPlanTitle rather than from the grid, so index i must
            // exist in that array.
            payPlanCell.setCellValue(payPlanTitle[i]);
            payPlanCell.setCellStyle(dataStyle);
            payPlanSheet.setColumnWidth(i, 5320);
        }
        return payPlanNumbers;
    }

    @NotNull
    public String[] setRelationContractSheet(XSSFSheet contractSheet, XSSFCellStyle parentStyle, XSSFCellStyle dataStyle, EntryGrid contractEntry) {
        // Builds the related-contract header. It drops the grid's first control, adds two leading
        // columns for the report contract, and fills fixed captions and keys. The fixed arrays
        // fill indices 0 to 20, so contractSize must be at least 21, which is the case when 19
        // controls remain after the first is removed.
        List<Control> contractItems = contractEntry.getItems();
        // Dropping the first control shrinks the count used for contractSize by one.
        contractItems.remove(0);
        // Two extra columns hold the report contract's number and name in front of the linked
        // contract's fields.
        int contractSize = contractItems.size() + 2;
        XSSFRow contractRow = contractSheet.createRow(0);
        //合并左右表头标题
        CellRangeAddress firstCallRangeAddress = new CellRangeAddress(0, 0, 0, 1);
        setMergedRegion(firstCallRangeAddress, contractSheet);
        XSSFCell cell1 = contractRow.createCell(0);
        XSSFCell cell2 = contractRow.createCell(2);
        cell1.setCellStyle(parentStyle);
        cell1.setCellValue(ResManager.loadKDString("支出合同", "OutContractReportFormPlugin_0", "pmgt-pmct-report", new Object[0]));
        cell2.setCellStyle(parentStyle);
        cell2.setCellValue(ResManager.loadKDString("关联合同", "OutContractReportFormPlugin_17", "pmgt-pmct-report", new Object[0]));
        //合并左右表头标题
        CellRangeAddress secondCallRangeAddress = new CellRangeAddress(0, 0, 2, contractSize - 1);
        setMergedRegion(secondCallRangeAddress, contractSheet);
        contractRow.setHeightInPoints(35);
        XSSFRow contractHeadRow = contractSheet.createRow(1);
        contractHeadRow.setHeightInPoints(15);
        String[] contractTitle = new String[contractSize];
        String[] contractNumbers = new String[contractSize];
        //设置关联合同表头
        contractTitle[0] = ResManager.loadKDString("合同编号", "OutContractReportFormPlugin_5", "pmgt-pmct-report", new Object[0]);
        contractTitle[1] = ResManager.loadKDString("合同名称", "OutContractReportFormPlugin_6", "pmgt-pmct-report", new Object[0]);
        contractTitle[2] = ResManager.loadKDString("关联合同收支性质", "OutContractReportFormPlugin_18", "pmgt-pmct-report", new Object[0]);
        contractTitle[3] = ResManager.loadKDString("关联合同编码", "OutContractReportFormPlugin_53", "pmgt-pmct-report", new Object[0]);
        contractTitle[4] = ResManager.loadKDString("关联合同名称", "OutContractReportFormPlugin_54", "pmgt-pmct-report", new Object[0]);
        contractTitle[5] = ResManager.loadKDString("业务组织", "OutContractReportFormPlugin_19", "pmgt-pmct-report", new Object[0]);
        contractTitle[6] = ResManager.loadKDString("项目", "OutContractReportFormPlugin_20", "pmgt-pmct-report", new Object[0]);
        contractTitle[7] = ResManager.loadKDString("合同状态", "OutContractReportFormPlugin_21", "pmgt-pmct-report", new Object[0]);
        contractTitle[8] = ResManager.loadKDString("单据状态", "OutContractReportFormPlugin_22", "pmgt-pmct-report", new Object[0]);
        contractTitle[9] = ResManager.loadKDString("创建部门", "OutContractReportFormPlugin_35", "pmgt-pmct-report", new Object[0]);
        contractTitle[10] = ResManager.loadKDString("合同类型", "OutContractReportFormPlugin_23", "pmgt-pmct-report", new Object[0]);
        contractTitle[11] = ResManager.loadKDString("合同初始金额①", "OutContractReportFormPlugin_24", "pmgt-pmct-report", new Object[0]);
        contractTitle[12] = ResManager.loadKDString("累计变动金额②", "OutContractReportFormPlugin_25", "pmgt-pmct-report", new Object[0]);
        contractTitle[13] = ResManager.loadKDString("合同总金额③", "OutContractReportFormPlugin_26", "pmgt-pmct-report", new Object[0]);
        contractTitle[14] = ResManager.loadKDString("累计结算金额④", "OutContractReportFormPlugin_27", "pmgt-pmct-report", new Object[0]);
        contractTitle[15] = ResManager.loadKDString("合同剩余金额③-④", "OutContractReportFormPlugin_28", "pmgt-pmct-report", new Object[0]);
        contractTitle[16] = ResManager.loadKDString("累计付款申请金额⑥", "OutContractReportFormPlugin_29", "pmgt-pmct-report", new Object[0]);
        contractTitle[17] = ResManager.loadKDString("累计实付金额⑦", "OutContractReportFormPlugin_30", "pmgt-pmct-report", new Object[0]);
        contractTitle[18] = ResManager.loadKDString("累计应付金额④-⑦", "OutContractReportFormPlugin_31", "pmgt-pmct-report", new Object[0]);
        contractTitle[19] = ResManager.loadKDString("累计收票金额⑨", "OutContractReportFormPlugin_32", "pmgt-pmct-report", new Object[0]);
        contractTitle[20] = ResManager.loadKDString("剩余未收票金额⑩", "OutContractReportFormPlugin_33", "pmgt-pmct-report", new Object[0]);
        //设置关联合同对应字段
        contractNumbers[0] = "billno";
        contractNumbers[1] = "billname";
        contractNumbers[2] = "refpaydirection";
        contractNumbers[3] = "refcontract";
        contractNumbers[4] = "refcontractname";
        contractNumbers[5] = "refcontractorg";
        contractNumbers[6] = "refproject";
        contractNumbers[7] = "refrelatecontstatus";
        contractNumbers[8] = "refbillstatus";
        contractNumbers[9] = "refcreateorg";
        contractNumbers[10] = "refconttype";
        contractNumbers[11] = "ref_originaloftaxamount";
        contractNumbers[12] = "ref_changeamount";
        contractNumbers[13] = "ref_totaloftaxamount";
        contractNumbers[14] = "reftotalsettleoftaxamount";
        contractNumbers[15] = "ref_totalunsettleamount";
        contractNumbers[16] = "ref_totalapplyoftaxamount";
        contractNumbers[17] = "ref_totalrealoftaxamount";
        contractNumbers[18] = "reftotalunrealoftaxamount";
        contractNumbers[19] = "ref_totalinvoiceoftaxamt";
        contractNumbers[20] = "ref_uninvoiceamt";
        //填写关联合同表头
        for (int i = 0; i < contractSize; i++) {
            XSSFCell contractCell = contractHeadRow.createCell(i);
            contractCell.setCellValue(contractTitle[i]);
            contractCell.setCellStyle(dataStyle);
            contractSheet.setColumnWidth(i, 5320);
        }
        return contractNumbers;
    }

    /**
     * Merges the range and draws a medium border on each side of it. All three sheets use this for
     * their title cells.
     */
    public static void setMergedRegion(CellRangeAddress cellAddresses, XSSFSheet sheet) {
        sheet.addMergedRegion(cellAddresses);
        RegionUtil.setBorderTop(BorderStyle.MEDIUM, cellAddresses, sheet);
        RegionUtil.setBorderBottom(BorderStyle.MEDIUM, cellAddresses, sheet);
        RegionUtil.setBorderLeft(BorderStyle.MEDIUM, cellAddresses, sheet);
        RegionUtil.setBorderRight(BorderStyle.MEDIUM, cellAddresses, sheet);
    }


    /**
     * 填充一览表的数据
     *
     * @param dt
     * @param columns
     * @param numbers
     * @param sheet
     * @param dataStyle
     * @param startRow
     * @param startCell
     * @param data
     */
    private void writeData(MainEntityType dt, List<AbstractReportColumn> columns, String[] numbers,
                           XSSFSheet sheet, XSSFCellStyle dataStyle, int startRow, int startCell, DynamicObject data) {
        // Writes one list-sheet row from a report row, one cell per column from startCell up to
        // columns.size(). Reference fields are resolved through the row's contract. Combo fields
        // are translated with the report entity's metadata. Amounts are rounded to the row
        // currency's precision and prefixed with its sign. Every cell is written as text.
        XSSFRow cur = sheet.getRow(startRow);
        // The row is created only if it does not already exist, so an existing row is reused.
        if (cur == null) {
            cur = sheet.createRow(startRow);
        }
        for (int i = startCell; i < columns.size(); i++) {
            XSSFCell dataCell = cur.createCell(i);
            //如果是关联字段，需要获取对应名字，如果是合同字段，需要获取合同编号 无法取字段定义的reportcolumn.xml字段
            Object value = null;
            // Reference columns are resolved through the row's contract, because the report row
            // stores references rather than display names.
            if ("contract".equals(numbers[i])) {
                value = data.getDynamicObject("contract").get("billno");
            } else if ("project".equals(numbers[i]) && data.getDynamicObject("project") != null) {
                // This branch is taken only when the row has a project, but the name it writes is
                // read from the contract's project.
                value = data.getDynamicObject("contract").get("project.name");
            } else if ("billname".equals(numbers[i])) {
                value = data.getDynamicObject("contract").get("billname");
            } else if ("contractorg".equals(numbers[i])) {
                value = data.getDynamicObject("contract").get("org.name");
            } else if ("contractstatus".equals(numbers[i])) {
                value = data.getDynamicObject("contract").get("contractstatus.name");
            } else if ("billstatus".equals(numbers[i])) {
                // Bill status "A" shows as "暂存" and "B" as "已提交". Any other value shows as "已审核".
                if (data.getDynamicObject("contract").get("billstatus").equals("A")) {
                    value = ResManager.loadKDString("暂存", "OutContractReportFormPlugin_55", "pmgt-pmct-report", new Object[0]);
                } else if (data.getDynamicObject("contract").get("billstatus").equals("B")) {
                    value = ResManager.loadKDString("已提交", "OutContractReportFormPlugin_56", "pmgt-pmct-report", new Object[0]);
                } else {
                    value = ResManager.loadKDString("已审核", "OutContractReportFormPlugin_57", "pmgt-pmct-report", new Object[0]);
                }
            } else if ("conttype".equals(numbers[i])) {
                value = data.getDynamicObject("contract").get("contracttype.name");
            } else if ("createorg".equals(numbers[i])) {
                value = data.getDynamicObject("contract").get("createorg.name");
            } else {
                value = data.get(numbers[i]);
            }
            String cellValue = null;
            IDataEntityProperty property = dt.findProperty(numbers[i]);
            // Every row must have a currency. Its precision and sign are read for each cell,
            // amount or not.
            DynamicObject currency = data.getDynamicObject("currency");
            int amtprecision = currency.getInt("amtprecision");
            String currencySign = currency.getString("sign");
            // Combo columns show the item text that getItemByName returns for the stored value.
            if (property instanceof ComboProp) {
                ComboProp comboProp = (ComboProp) property;
                cellValue = comboProp.getItemByName(value.toString());
            } else if (value instanceof BigDecimal) {
                // Amounts are rounded half-up to the currency precision and then prefixed with the
                // currency sign. For example, 1234.565 with precision 2 and sign "¥" becomes
                // "¥1234.57".
                cellValue = ((BigDecimal) value).setScale(amtprecision, RoundingMode.HALF_UP).toPlainString();
                if ("0E-10".equals(cellValue)) {
                    cellValue = BigDecimal.ZERO.setScale(amtprecision).toString();
                }
                cellValue = currencySign + cellValue;
                dataCell.setCellStyle(dataStyle);
            } else {
                cellValue = value != null ? value.toString() : null;
            }
            // Cells are always set from a string, so numbers land in Excel as text, not as numeric
            // values.
            dataCell.setCellValue(cellValue);
        }
    }

    /**
     * 填充付款条目的数据
     *
     * @param dt
     * @param numbers
     * @param sheet
     * @param dataStyle
     * @param startRow
     * @param startCell
     * @param data
     */
    private void writePayPlanData(MainEntityType dt, String[] numbers, XSSFSheet sheet, XSSFCellStyle dataStyle,
                                  int startRow, int startCell, DynamicObject data) {
        // Writes one pay-item sheet row from a pay item. Contract number and name come from the
        // item's contract. Node setting, completion status, control strategy and item name are
        // resolved to readable text, and amounts use the item currency's precision and sign. If
        // the item has no currency, its cells are created but left empty.
        XSSFRow curRow = sheet.getRow(startRow);
        if (curRow == null) {
            curRow = sheet.createRow(startRow);
        }
        // Plan dates are written as yyyy-MM-dd text.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        for (int i = startCell; i < numbers.length; i++) {
            XSSFCell dataCell = curRow.createCell(i);
            //如果是关联字段，需要获取对应名字，如果是合同字段，需要获取合同编号 无法取字段定义的XML字段
            Object value;
            if ("billno".equals(numbers[i])) {
                value = data.getDynamicObject("contract").get("billno");
            } else if ("billname".equals(numbers[i])) {
                value = data.getDynamicObject("contract").getString("billname");
            } else if ("payway".equals(numbers[i]) && data.getDynamicObject("payway") != null) {
                value = data.getDynamicObject("payway").getLocaleString("name");
            } else if ("payamountoftax".equals(numbers[i])) {
                value = data.get("payamount");
            } else if ("planpaytime".equals(numbers[i]) && data.getDate("planpaytime") != null) {
                value = df.format(data.getDate("planpaytime"));
            }else if ("paynodesetting".equals(numbers[i])) {
                // getNodeSettingName returns a locale string, so the cell shows its text for the
                // current language.
                value = getNodeSettingName(data);
            } else if("taskcompletestatus".equals(numbers[i])){
                DynamicObject nodeSetting = data.getDynamicObject("nodesetting");
                if(nodeSetting!=null) {
                    // The completion map is rebuilt for this one item, using the same helper and
                    // lookup as loadPayItemEntry.
                    Map<String, Map<Object, String>> srcObjCompleteMap = ContractPayItemHelper.getSrcObjCompleteMap(new DynamicObject[]{data});
                    String nodeSettingSource = data.getString("nodesettingsource");
                    Map<Object, String> nodeObjCompMap = srcObjCompleteMap.get(nodeSettingSource);
                    value = nodeObjCompMap!=null?nodeObjCompMap.get(nodeSetting.getPkValue()):"";
                } else {
                    value = "";
                }
            } else if ("itemname".equals(numbers[i])) {
                value = data.getLocaleString("name");
            } else if ("ctrlstrategy".equals(numbers[i])) {
                CtrlStrategyEnum ctrlStrategyEnum = CtrlStrategyEnum.getEnumByValue(data.getString("ctrlstrategy"));
                // An unrecognised or empty strategy value becomes an empty string.
                value = ctrlStrategyEnum!=null?ctrlStrategyEnum.getName():"";
            } else if ("paypercent".equals(numbers[i])) {
                // The pay percentage is kept at four decimals. For example, 33.333333 becomes
                // 33.3333.
                value = data.getBigDecimal(numbers[i]).setScale(4, RoundingMode.HALF_UP);
            } else {
                value = data.get(numbers[i]);
            }
            // Property types are looked up in the report entity, not the pay-item entity. A column
            // is formatted as an amount only if the report entity defines an AmountProp under the
            // same key.
            IDataEntityProperty property = dt.findProperty(numbers[i]);
            DynamicObject currency = data.getDynamicObject("currency");
            if(currency!=null) {
                int amtprecision = currency.getInt("amtprecision");
                String currencySign = currency.getString("sign");
                String cellValue;
                if (property instanceof ComboProp) {
                    ComboProp comboProp = (ComboProp) property;
                    if (value != null) {
                        cellValue = comboProp.getItemByName(value.toString());
                    } else {
                        cellValue = "";
                    }
                } else if (property instanceof AmountProp) {
                    if(value != null) {
                        cellValue = ((BigDecimal) value).setScale(amtprecision, RoundingMode.HALF_UP).toPlainString();
                        if ("0E-10".equals(cellValue)) {
                            cellValue = BigDecimal.ZERO.setScale(amtprecision).toString();
                        }
                        cellValue = currencySign + cellValue;
                        dataCell.setCellStyle(dataStyle);
                    }else{
                        cellValue = BigDecimal.ZERO.setScale(amtprecision).toString();
                    }
                } else {
                    cellValue = value != null ? value.toString() : null;
                }
                dataCell.setCellValue(cellValue);
            }
        }
    }

    /**
     * Picks the display field of a node setting from the entity type of the referenced object.
     * Tasks and WBS nodes use "name", and any other type uses "workitem". A pay item without a
     * node setting gives null, which leaves the cell empty.
     */
    private ILocaleString getNodeSettingName(DynamicObject data) {
        DynamicObject nodesetting = data.getDynamicObject("nodesetting");
        if(nodesetting==null){
            return null;
        }
        String name = nodesetting.getDynamicObjectType().getName();
        if(StringUtils.equals(name,NodeSettingSourceEnum.PMBS_TASK.getValue())){
            return nodesetting.getLocaleString("name");
        }
        if(StringUtils.equals(name,"pmbs_wbs")){
            return nodesetting.getLocaleString("name");
        }
        return nodesetting.getLocaleString("workitem");
    }

    /**
     * 填充关联合同的数据
     *
     * @param dt
     * @param numbers
     * @param sheet
     * @param dataStyle
     * @param startRow
     * @param startCell
     * @param data
     */
    private void writeContractData(MainEntityType dt, String[] numbers, XSSFSheet sheet,
                                   XSSFCellStyle dataStyle, int startRow, int startCell, DynamicObject data, DynamicObject contractData) {
        // Writes one related-contract sheet row. Columns 0 and 1 come from the report contract
        // passed as contractData, and the rest from the linked contract in data. The derived
        // amounts use the same formulas as loadRefContractEntry, so the sheet matches the
        // on-screen entry.
        XSSFRow curRow = sheet.getRow(startRow);
        if (curRow == null) {
            curRow = sheet.createRow(startRow);
        }

        // The amounts are read once per row and reused by every derived column in the loop below.
        BigDecimal totalAmt = data.getBigDecimal("totaloftaxamount");
        // 累计变动金额
        BigDecimal totalClaimAmt = data.getBigDecimal("totalclaimoftaxamount");
        BigDecimal totalAdditionOfTaxAmt = data.getBigDecimal("totaladditionoftaxamt");
        BigDecimal totalRevisionAmt = data.getBigDecimal("totalrevisionoftaxamount");
        BigDecimal totalSettleAmt = data.getBigDecimal("totalsettleoftaxamount");
        BigDecimal totalRealAmt = data.getBigDecimal("totalrealoftaxamount");
        BigDecimal totalInvoiceAmt = data.getBigDecimal("totalinvoiceoftaxamount");
        for (int i = startCell; i < numbers.length; i++) {
            XSSFCell dataCell = curRow.createCell(i);
            //如果是关联字段，需要获取对应名字，如果是合同字段，需要获取合同编号 无法取字段定义的XML字段
            Object value = null;
            if ("billno".equals(numbers[i])) {
                value = contractData.get("billno");
            } else if ("billname".equals(numbers[i])) {
                value = contractData.get("billname");
            } else if ("refcontract".equals(numbers[i])) {
                value = data.get("billno");
            } else if ("refcontractname".equals(numbers[i])) {
                value = data.get("billname");
            } else if ("refpaydirection".equals(numbers[i]) && !data.getString("paydirection").isEmpty()) {
                if ("out".equals(data.getString("paydirection"))) {
                    value = PayDirectionEnum.OUT.getName();
                } else {
                    value = PayDirectionEnum.IN.getName();
                }
            } else if ("refcontractorg".equals(numbers[i])) {
                // The linked contract must have an org and a create org, since their names are
                // read without a null check.
                value = data.getDynamicObject("org").get("name");
            } else if ("refcreateorg".equals(numbers[i])) {
                value = data.getDynamicObject("createorg").get("name");
            } else if ("refproject".equals(numbers[i]) && data.getDynamicObject("project") != null) {
                value = data.getDynamicObject("project").get("name");
            } else if ("refrelatecontstatus".equals(numbers[i])) {
                value = data.getDynamicObject("contractstatus").get("name");
            } else if ("refbillstatus".equals(numbers[i])) {
                // "A" maps to the temporary-save status name and "B" to the unchecked name. Any
                // other value maps to the checked name.
                if ("A".equals(data.get("billstatus"))) {
                    value = StatusEnum.TEMPSAVE.getName();
                } else if ("B".equals(data.get("billstatus"))) {
                    value = StatusEnum.UNCHECKED.getName();
                } else {
                    value = StatusEnum.CHECKED.getName();
                }
            } else if ("refconttype".equals(numbers[i]) && data.getDynamicObject("contracttype") != null) {
                value = data.getDynamicObject("contracttype").get("name");
            } else if ("ref_originaloftaxamount".equals(numbers[i])) {
                value = data.get("originaloftaxamount");
            } else if ("ref_changeamount".equals(numbers[i])) {
                // Total change ② is claim plus revision plus addition. For example, 20 + 100 + 5
                // gives 125.
                value = totalClaimAmt.add(totalRevisionAmt).add(totalAdditionOfTaxAmt);
            } else if ("ref_totaloftaxamount".equals(numbers[i])) {
                value = totalAmt;
            } else if ("reftotalsettleoftaxamount".equals(numbers[i])) {
                value = totalSettleAmt;
            } else if ("ref_totalunsettleamount".equals(numbers[i])) {
                value = totalAmt.subtract(totalSettleAmt);
            } else if ("ref_totalapplyoftaxamount".equals(numbers[i])) {
                value = data.get("totalapplyoftaxamount");
            } else if ("ref_totalrealoftaxamount".equals(numbers[i])) {
                value = totalRealAmt;
            } else if ("reftotalunrealoftaxamount".equals(numbers[i])) {
                // Payable amount is settlement minus paid. For example, 600 - 450 gives 150.
                value = totalSettleAmt.subtract(totalRealAmt);
            } else if ("ref_totalinvoiceoftaxamt".equals(numbers[i])) {
                value = totalInvoiceAmt;
            } else if ("ref_uninvoiceamt".equals(numbers[i])) {
                value = totalSettleAmt.subtract(totalInvoiceAmt);
            }
            String cellValue = null;
            IDataEntityProperty property = dt.findProperty(numbers[i]);
            // The linked contract must have a currency. Its precision and sign format the amount
            // columns.
            DynamicObject currency = data.getDynamicObject("currency");
            int amtprecision = currency.getInt("amtprecision");
            String currencySign = currency.getString("sign");
            // For combo columns a null value leaves the cell without text instead of failing.
            if (property instanceof ComboProp) {
                ComboProp comboProp = (ComboProp) property;
                if (value != null) {
                    cellValue = comboProp.getItemByName(value.toString());
                }
            } else if (value instanceof BigDecimal) {
                // Amount formatting matches writeData: half-up rounding to the currency precision
                // with the currency sign in front.
                cellValue = ((BigDecimal) value).setScale(amtprecision, RoundingMode.HALF_UP).toPlainString();
                if ("0E-10".equals(cellValue)) {
                    cellValue = BigDecimal.ZERO.setScale(amtprecision).toString();
                }
                cellValue = currencySign + cellValue;
                dataCell.setCellStyle(dataStyle);
            } else {
                cellValue = value != null ? value.toString() : null;
            }
            dataCell.setCellValue(cellValue);
        }
    }

}
