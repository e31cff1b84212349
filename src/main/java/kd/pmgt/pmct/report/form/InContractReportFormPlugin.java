/*
 * Drives an income-contract summary report: it derives balance columns for each report row, fills
 * two detail entries (related contracts and audited collection items) for the row the user clicks,
 * opens linked forms from hyperlinks, and exports everything to a three-sheet Excel workbook. Row
 * clicks and the refresh operation clear both detail entries before anything is loaded, so the
 * detail tabs hold only the data of the last clicked contract. Export walks every report row and,
 * for each contract, appends its related contracts and collection items to the other two sheets,
 * passing the next free row index through the setter methods. The key arrays built by the init
 * methods must line up by position with the header titles and with the write methods that read
 * them.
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
import java.util.stream.Stream;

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
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.pmgt.pmbs.business.helper.ContractCollectItemHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper;
import kd.pmgt.pmbs.common.enums.CtrlStrategyEnum;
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
 * Report form plugin that also receives hyperlink clicks from the report list and the
 * related-contract grid, and row clicks from the report list; these callbacks only fire once
 * registerListener has attached this instance to the controls.
 */
public class InContractReportFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, RowClickEventListener {
    // 日志
    private static final Log logger = LogFactory.getLog(InContractReportFormPlugin.class);
    // 收款计划Excel标题
    private String[] incomePlanTitle = {
            ResManager.loadKDString("合同编号", "InContractReportFormPlugin_2", "pmgt-pmct-report", new Object[0])
            , ResManager.loadKDString("合同名称", "InContractReportFormPlugin_3", "pmgt-pmct-report", new Object[0])
            , ResManager.loadKDString("收款类型", "InContractReportFormPlugin_4", "pmgt-pmct-report", new Object[0])
            , ResManager.loadKDString("收款频次", "InContractReportFormPlugin_5", "pmgt-pmct-report", new Object[0])
            , ResManager.loadKDString("收款方式", "InContractReportFormPlugin_6", "pmgt-pmct-report", new Object[0])
            , ResManager.loadKDString("收款比例（%）", "InContractReportFormPlugin_7", "pmgt-pmct-report", new Object[0])
            , ResManager.loadKDString("含税金额", "InContractReportFormPlugin_8", "pmgt-pmct-report", new Object[0])
            , ResManager.loadKDString("计划收款日期", "InContractReportFormPlugin_9", "pmgt-pmct-report", new Object[0])
            , ResManager.loadKDString("收款节点设置", "InContractReportFormPlugin_10", "pmgt-pmct-report", new Object[0])
            , ResManager.loadKDString("控制策略", "InContractReportFormPlugin_11", "pmgt-pmct-report", new Object[0])
            , ResManager.loadKDString("任务完成状态", "InContractReportFormPlugin_12", "pmgt-pmct-report", new Object[0])
            , ResManager.loadKDString("条目名称", "InContractReportFormPlugin_13", "pmgt-pmct-report", new Object[0])
            , ResManager.loadKDString("已请款金额", "InContractReportFormPlugin_14", "pmgt-pmct-report", new Object[0])
            , ResManager.loadKDString("已请款金额（含在途）", "InContractReportFormPlugin_15", "pmgt-pmct-report", new Object[0])
            , ResManager.loadKDString("可请款金额", "InContractReportFormPlugin_16", "pmgt-pmct-report", new Object[0])
            , ResManager.loadKDString("已收款金额", "InContractReportFormPlugin_17", "pmgt-pmct-report", new Object[0])
            , ResManager.loadKDString("已收款金额(含在途)", "InContractReportFormPlugin_18", "pmgt-pmct-report", new Object[0])
            , ResManager.loadKDString("未收款金额", "InContractReportFormPlugin_19", "pmgt-pmct-report", new Object[0])
            , ResManager.loadKDString("说明", "InContractReportFormPlugin_20", "pmgt-pmct-report", new Object[0])
    };

    /**
     * Fills five derived amount columns in place on the rows handed in, after the base class has
     * processed them. Worked example: revision 100, claim 20 and supplementary 30 give
     * allchangeamount 150; total 1000 and settled 600 give totalunsettleamount 400; received 450
     * gives totalunrealoftaxamount 150; invoiced 500 gives uninvoiceamt 100 and sumuninvoiceamt
     * 500.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        //累计变动金额 = 合计含税金额(累计变更金额⑤)+合计含税金额(累计签证金额⑥)+合计含税金额(累计补充合同金额⑦)
        for (DynamicObject dyn : rowData) {
            // All six source amounts are combined with add and subtract called directly on them,
            // so each must be non-null on every row or the loop stops with an exception.
            BigDecimal totalRevisionOfTaxAmount = dyn.getBigDecimal("totalrevisionoftaxamount");//累计变更金额⑤
            BigDecimal totalClaimOfTaxAmount = dyn.getBigDecimal("totalclaimoftaxamount");//累计签证金额⑥
            BigDecimal totalAddTaxAmount = dyn.getBigDecimal("totaladditionoftaxamt");//累计补充合同金额⑦
            dyn.set("allchangeamount", totalRevisionOfTaxAmount.add(totalClaimOfTaxAmount).add(totalAddTaxAmount));
            //合同剩余金额⑧=合计含税金额(合同总金额②)-合计含税金额(累计结算金额③)
            BigDecimal totalOfTaxAmount = dyn.getBigDecimal("totaloftaxamount");//合同总金额②
            BigDecimal totalSettleOfTaxAmount = dyn.getBigDecimal("totalsettleoftaxamount");//累计结算金额③
            dyn.set("totalunsettleamount", totalOfTaxAmount.subtract(totalSettleOfTaxAmount));
            // 累计未收款金额=合计含税金额（累计结算金额③）-合计含税金额（累计收款金额⑧）
            BigDecimal totalRealOfTaxAmount = dyn.getBigDecimal("totalrealoftaxamount");//累计收款金额⑧
            // The settled amount is the base for both this receivable balance and the uninvoiced
            // balance below, while the contract total is the base for the remaining-contract and
            // remaining-uninvoiced figures; results go negative when receipts or invoices exceed
            // the settled amount.
            dyn.set("totalunrealoftaxamount", totalSettleOfTaxAmount.subtract(totalRealOfTaxAmount));
            // 累计待开票金额⑩=合计含税金额（累计结算金额③）-合计含税金额（累计开票/收票金额⑨）
            BigDecimal totalInvoiceOftaxAmount = dyn.getBigDecimal("totalinvoiceoftaxamount");//累计开票/收票金额⑨
            dyn.set("uninvoiceamt", totalSettleOfTaxAmount.subtract(totalInvoiceOftaxAmount));
            // 累计剩余未开票金额 ⑪=合计含税金额（合同总金额②）-合计含税金额（累计开票/收票金额⑨）
            dyn.set("sumuninvoiceamt", totalOfTaxAmount.subtract(totalInvoiceOftaxAmount));
        }
    }


    @Override
    public void registerListener(EventObject e) {
        // One instance handles links from both the report list and the related-contract grid;
        // hyperLinkClick tells the two sources apart by field key (contract and project versus
        // refcontract and refproject).
        super.registerListener(e);
        ReportList list = this.getControl("reportlistap");
        // 绑定超链接
        list.addHyperClickListener(this);
        // Row clicks drive entryRowClick, which reloads both detail entries for the selected
        // contract.
        list.addRowClickListener(this);

        EntryGrid entryentity = this.getControl("entryentity");
        entryentity.addHyperClickListener(this);

        // 点击收款节点设置
        BasedataEdit nodeSetting = this.getControl("nodesetting");
        // Replaces the default detail view of the node-setting field: the default is cancelled
        // first, and the form to open is chosen from the nodesettingsource of the collectitementry
        // row found by the event's row key.
        nodeSetting.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            int rowKey = beforeF7ViewDetailEvent.getRowKey();
            DynamicObject collectItemEntryRow = getModel().getEntryRowEntity("collectitementry", rowKey);
            String nodeSettingSource = collectItemEntryRow.getString("nodesettingsource");
            if (NodeSettingSourceEnum.PMBS_TASK.getValue().equals(nodeSettingSource)) {
                // For task sources the task is reloaded with only islatest and sourcetask, then
                // ContractCollectItemHelper.getLatestTask resolves the task to show; when it
                // returns null nothing opens, since the default view is already cancelled.
                DynamicObject task = BusinessDataServiceHelper.loadSingle(NodeSettingSourceEnum.PMBS_TASK.getValue(), "islatest,sourcetask",
                        new QFilter[]{new QFilter("id", "in", beforeF7ViewDetailEvent.getPkId())});
                task = ContractCollectItemHelper.getLatestTask(task);
                if (task != null) {
                    getView().showForm(DetailBillUtils.viewDetail("pmpt_reporttaskview", task.getPkValue()));
                }
            } else if ("pmbs_wbs".equals(nodeSettingSource)) {
                // WBS nodes open their own form by the clicked primary key; every other source
                // value falls to the work-execution form.
                getView().showForm(DetailBillUtils.viewDetail("pmbs_wbs", beforeF7ViewDetailEvent.getPkId()));
            } else {// 工作执行
                getView().showForm(DetailBillUtils.viewDetail("pmbs_workexecution", beforeF7ViewDetailEvent.getPkId()));
            }
        });
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A negative row index means no report row is selected, so both detail entries are only
        // cleared and nothing is loaded.
        int clickRowIndex = evt.getRow();
        if (clickRowIndex < 0) {
            this.getModel().deleteEntryData("entryentity");
            this.getModel().deleteEntryData("collectitementry");
            return;
        }
        // Both entries are emptied before loading because the load methods append rows to whatever
        // the entry already holds; without this, clicking two contracts in turn would mix their
        // details in the tabs.
        this.getModel().deleteEntryData("entryentity");
        this.getModel().deleteEntryData("collectitementry");
        ReportList list = this.getControl("reportlistap");
        // The report column contract holds the contract object itself, whose primary key and own
        // contract reference drive both load methods.
        DynamicObject contract = (DynamicObject) list.getReportModel().getValue(clickRowIndex, "contract");
        // 填充关联合同
        loadContractEntry(contract);
        // 填充收款条目
        loadCollectItemEntry(contract);
    }

    // 填充收款条目
    private void loadCollectItemEntry(DynamicObject contract) {
        // Only collection items of this contract whose status equals the audited value are loaded,
        // so unaudited items are not shown in the tab; setCollectPlanData applies the same status
        // rule for the export sheet.
        QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] collectItems = BusinessDataServiceHelper.load("pmbs_contractcollectitem",
                "currency,collecttype,collectfeq,collectway,collectpercent,collectamount,plancollecttime,collectedamt,"
                        + "collectedcomamt,uncollectedamt,sourcebilltype,remarks,nodesetting,nodesettingsource,taskcompletestatus,"
                        + "name,appliedamt,appliedcomamt,appliableamt", new QFilter[]{contractFilter, statusFilter});
        DynamicObjectCollection collectItemEntryEntity = this.getModel().getEntryEntity("collectitementry");
        DynamicObjectType collectItemEntryDT = collectItemEntryEntity.getDynamicObjectType();
        // Completion texts for all items are fetched in one call, as a map from node-setting
        // source to a map from node primary key to status text, so the loop below only does
        // lookups.
        Map<String, Map<Object, String>> srcObjCompleteMap = ContractCollectItemHelper.getSrcObjCompleteMap(collectItems);
        for (DynamicObject collectItem : collectItems) {
            DynamicObject collectItemEntry = new DynamicObject(collectItemEntryDT);
            collectItemEntry.set("collectitem", collectItem);
            collectItemEntry.set("itemcurrency", collectItem.getDynamicObject("currency"));
            collectItemEntry.set("collecttype", collectItem.getString("collecttype"));
            collectItemEntry.set("collectfeq", collectItem.getString("collectfeq"));
            collectItemEntry.set("collectway", collectItem.getDynamicObject("collectway"));
            collectItemEntry.set("collectpercent", collectItem.getString("collectpercent"));
            collectItemEntry.set("collectamount", collectItem.get("collectamount"));
            collectItemEntry.set("plancollecttime", collectItem.getDate("plancollecttime"));
            DynamicObject nodeSetting = collectItem.getDynamicObject("nodesetting");
            collectItemEntry.set("nodesetting", nodeSetting);

            // 来源相同赋值
            String nodeSettingSource = collectItem.getString("nodesettingsource");
            collectItemEntry.set("nodesettingsource", nodeSettingSource);
            // Without a node setting the status field is left unset; with one whose source has no
            // entry in the map, it is set to an empty string.
            if (nodeSetting != null) {
                // 完成状态
                Map<Object, String> nodeObjCompMap = srcObjCompleteMap.get(nodeSettingSource);
                collectItemEntry.set("taskcompletestatus", nodeObjCompMap != null ? nodeObjCompMap.get(nodeSetting.getPkValue()) : "");
            }

            collectItemEntry.set("appliedamt", collectItem.get("appliedamt"));
            collectItemEntry.set("appliedcomamt", collectItem.get("appliedcomamt"));
            collectItemEntry.set("appliableamt", collectItem.get("appliableamt"));
            collectItemEntry.set("collectedamt", collectItem.get("collectedamt"));
            collectItemEntry.set("collectedcomamt", collectItem.get("collectedcomamt"));
            collectItemEntry.set("uncollectedamt", collectItem.get("uncollectedamt"));
            // 来源单据类型
            collectItemEntry.set("sourcebilltype", collectItem.get("sourcebilltype"));
            collectItemEntry.set("itemname", collectItem.getLocaleString("name"));
            collectItemEntry.set("remarks", collectItem.get("remarks"));
            collectItemEntryEntity.add(collectItemEntry);
        }
        // updateEntryCache registers the appended rows with the model and updateView then redraws
        // the grid, so the client sees the new rows.
        this.getModel().updateEntryCache(collectItemEntryEntity);
        this.getView().updateView("collectitementry");
    }

    // 填充关联合同Tab
    private void loadContractEntry(DynamicObject contract) {
        // Related contracts are those whose contract field points at this contract, plus, when
        // this contract itself references another contract, that referenced contract; the two
        // conditions are joined with or.
        QFilter filter = new QFilter("contract", "=", contract.getPkValue());
        if (null != contract.getDynamicObject("contract")) {
            filter.or(new QFilter("id", "=", contract.getDynamicObject("contract").getPkValue()));
        }
        String selector = Stream.of("project", "billstatus", "createorg", "currency", "contracttype", "originaloftaxamount",
                "totaloftaxamount", "totalsettleoftaxamount", "totalapplyoftaxamount","totalrealoftaxamount","totalinvoiceoftaxamount",
                "totalclaimoftaxamount", "totalrevisionoftaxamount", "totaladditionoftaxamt", "paydirection").collect(Collectors.joining(","));
        // Each loaded row carries a paydirection; only the IN value is labelled as an income
        // contract, every other value as an expense contract.
        DynamicObject[] contracts = BusinessDataServiceHelper.load("pmct_contractf7", selector, new QFilter[]{filter});
        DynamicObjectCollection outContractCol = this.getModel().getEntryEntity("entryentity");
        DynamicObjectType outContEntryDT = outContractCol.getDynamicObjectType();
        for (DynamicObject cont : contracts) {
            // The label text set on refpaydirection is later compared by hyperLinkClick to pick
            // the form to open, so both places must load the same resource key,
            // InContractReportFormPlugin_0.
            DynamicObject outContEntry = new DynamicObject(outContEntryDT);
            // 合同性质
            outContEntry.set("refpaydirection", PayDirectionEnum.IN.getValue().equals(cont.getString("paydirection")) ?
                    ResManager.loadKDString("收入合同", "InContractReportFormPlugin_0", "pmgt-pmct-report", new Object[0]) :
                    ResManager.loadKDString("支出合同", "InContractReportFormPlugin_1", "pmgt-pmct-report", new Object[0]));
            outContEntry.set("refcontract", cont);

            // 赋值关联合同信息

            BigDecimal totalAmt = cont.getBigDecimal("totaloftaxamount");
            // These amounts are combined with add and subtract below, so each must be non-null.
            // Example: total 800, settled 500, paid 300 and invoiced 450 give a remaining amount
            // of 300, a payable amount of 200 and an uninvoiced amount of 50.
            BigDecimal totalClaimAmt = cont.getBigDecimal("totalclaimoftaxamount");
            BigDecimal totalRevisionAmt = cont.getBigDecimal("totalrevisionoftaxamount");
            BigDecimal totalAddAmt = cont.getBigDecimal("totaladditionoftaxamt");
            BigDecimal totalSettleAmt = cont.getBigDecimal("totalsettleoftaxamount");
            BigDecimal totalRealAmt = cont.getBigDecimal("totalrealoftaxamount");
            BigDecimal totalInvoiceAmt = cont.getBigDecimal("totalinvoiceoftaxamount");

            // 币种
            outContEntry.set("refcurrency", cont.getDynamicObject("currency"));
            // 关联项目
            outContEntry.set("refproject", cont.getDynamicObject("project"));
            // 合同初始金额
            outContEntry.set("ref_originaloftaxamount", cont.get("originaloftaxamount"));

            // 累计变动金额 = 累计签证金额+累计变更金额+累计补充合同金额
            outContEntry.set("ref_changeamount", totalClaimAmt.add(totalRevisionAmt).add(totalAddAmt));
            // 合同总金额
            outContEntry.set("ref_totaloftaxamount", totalAmt);
            // 累计结算金额
            outContEntry.set("reftotalsettleoftaxamount", totalSettleAmt);
            // 合同剩余金额=合同总金额-累计结算金额
            outContEntry.set("ref_totalunsettleamount", totalAmt.subtract(totalSettleAmt));
            // 累计付款申请金额
            outContEntry.set("ref_totalapplyoftaxamount", cont.getBigDecimal("totalapplyoftaxamount"));
            // 累计实付金额
            outContEntry.set("ref_totalrealoftaxamount", totalRealAmt);
            // 累计应付金额=累计结算金额-累计实付金额
            outContEntry.set("reftotalunrealoftaxamount", totalSettleAmt.subtract(totalRealAmt));
            // 累计收票金额
            outContEntry.set("ref_totalinvoiceoftaxamt", totalInvoiceAmt);
            // 剩余未收票金额=累计结算金额-累计收票金额
            outContEntry.set("ref_uninvoiceamt", totalSettleAmt.subtract(totalInvoiceAmt));

            outContractCol.add(outContEntry);
        }


        // Same refresh sequence as the collection-item tab: register the appended rows with the
        // model, then redraw the grid.
        this.getModel().updateEntryCache(outContractCol);
        this.getView().updateView("entryentity");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The field key decides the target: contract and project come from the report list row,
        // refcontract and refproject from the related-contract entry in the form model; keys not
        // matched here do nothing.
        String fieldName = event.getFieldName();
        int rowIndex = event.getRowIndex();
        ReportList list = this.getControl("reportlistap");
        // 报表列表-合同编号超链接
        if (fieldName.equals("contract")) {
            DynamicObject contract = (DynamicObject) list.getReportModel().getValue(rowIndex, fieldName);
            DynamicObject project = contract.getDynamicObject("project");
            // 项目团队参与力度权限控制
            boolean teamPermSysParam = ProjectPermFilterHelper.getTeamPermSysParam();
            // Team permission is checked only when the system parameter is on and the contract has
            // a project; a noHasPerm entry in the returned map stops navigation and shows its
            // message as a tip.
            if (project != null && teamPermSysParam){
                long projectId = Long.parseLong(project.getPkValue().toString());
                Map<String,String> permMap = ProjectTeamPermissionHelper.judgeIsHasProOpPerm(projectId, "pmct_incontractrpt", "reportquery", RequestContext.get().getCurrUserId());
                if (permMap.containsKey("noHasPerm")){
                    getView().showTipNotification(permMap.get("noHasPerm"));
                    return;
                }
            }
            // The income contract opens read-only in a new main tab, keyed by its id passed as a
            // string.
            long id = contract.getLong("id");
            Map<String, Object> map = new HashMap<>();
            map.put("formId", "pmct_incontract");
            map.put("pkId", String.valueOf(id));
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
            //关联合同编号超链接
        } else if (fieldName.equals("refcontract")) {
            // The model value for refcontract is the related contract object stored by
            // loadContractEntry.
            DynamicObject contract = (DynamicObject) this.getModel().getValue(fieldName, rowIndex);
            Long id = contract.getLong("id");
            // The form id depends on the row's displayed label: if it equals the localized income
            // label the income form opens, otherwise the expense form; unlike the income-contract
            // link, no view status is set on this parameter.
            Map<String, Object> map = new HashMap<>(16);
            // 打开收入合同/支出合同表单
            map.put("formId", ResManager.loadKDString("收入合同", "InContractReportFormPlugin_0", "pmgt-pmct-report", new Object[0]).equals(this.getModel().getValue("refpaydirection", rowIndex)) ?
                    "pmct_incontract" : "pmct_outcontract");
            map.put("pkId", id.toString());
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        } else if (fieldName.equals("project") || fieldName.equals("refproject")) {
            //根据项目id查询项目立项，如果有数据则跳转到项目看板，没有数据则跳转到项目信息
            DynamicObject project  = null;
            // The report-list project is read from the report model and the related-contract
            // project from the form model, because the two rows live in different data sources.
            if (StringUtils.equals("project",fieldName)){
                project = (DynamicObject) list.getReportModel().getValue(rowIndex, fieldName);
            }else{
                project = (DynamicObject) this.getModel().getValue(fieldName, rowIndex);
            }

            // A row without a project does nothing, and no permission check is made.
            if (project == null){ return;}
            Long projectId = project.getLong("id");
            //项目团队参与力度权限控制
            boolean teamPermSysParam = ProjectPermFilterHelper.getTeamPermSysParam();
            if (teamPermSysParam){
                Map<String,String> permMap = ProjectTeamPermissionHelper.judgeIsHasProOpPerm(projectId, "pmct_incontractrpt", "reportquery", RequestContext.get().getCurrUserId());
                if (permMap.containsKey("noHasPerm")){
                    getView().showTipNotification(permMap.get("noHasPerm"));
                    return;
                }
            }
            // 项目对应的项目立项
            DynamicObject proApproval = QueryServiceHelper.queryOne("pmas_pro_approval", "id,pro", new QFilter[]{new QFilter("pro", "=", projectId)});
            // When a project approval exists for the project, its id is passed as the custom
            // parameter proAppId to the project kanban in a new tab; otherwise the plain project
            // record opens as a read-only modal.
            if (proApproval != null){
                Map<String, Object> map = new HashMap<>(2);
                Map<String, Object> custormMap = new HashMap<>(1);
                custormMap.put("proAppId", proApproval.getString("id"));
                map.put("formId", "pmba_projectkanban");
                map.put("customParams", custormMap);
                FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            }else{
                Map<String, Object> map = new HashMap<>();
                map.put("formId", "bd_project");
                map.put("pkId", projectId.toString());
                FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Both branches run before the operation itself proceeds; refresh clears the detail
        // entries so details of a previously clicked row do not stay beside refreshed data, and
        // exportdata builds the workbook here without cancelling the operation.
        super.beforeDoOperation(args);
        FormOperate operate  = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        if (StringUtils.equals(key, "refresh")){
            this.getModel().deleteEntryData("entryentity");
            this.getModel().deleteEntryData("collectitementry");
        }else if (StringUtils.equals(key, "exportdata")){
            exportExcel();
        }
    }
    // 根据条目导出数据
    private void exportExcel() {
        // 新建工作簿
        XSSFWorkbook xssfWorkbook = new XSSFWorkbook();
        // Export reads rows from the report list's model, not from the detail tabs; related
        // contracts and collection items are queried again for each contract.
        ReportList reportList = this.getControl("reportlistap");
        // 获取行数
        int rowCount = reportList.getReportModel().getRowCount();
        // With no rows no sheet is created, a tip is shown instead, and the empty workbook is left
        // unused.
        if (rowCount > 0) {
            // 创建Sheet
            XSSFSheet contractReportSheet = xssfWorkbook.createSheet(ResManager.loadKDString("收入合同一览表", "InContractReportFormPlugin_21", "pmgt-pmct-report", new Object[0]));
            XSSFSheet collectPlanSheet = xssfWorkbook.createSheet(ResManager.loadKDString("收款条目", "InContractReportFormPlugin_22", "pmgt-pmct-report", new Object[0]));
            XSSFSheet refContSheet = xssfWorkbook.createSheet(ResManager.loadKDString("关联合同", "InContractReportFormPlugin_23", "pmgt-pmct-report", new Object[0]));

            // 创建字体
            XSSFFont font = xssfWorkbook.createFont();
            font.setFontHeightInPoints((short) 16);
            font.setBold(Boolean.TRUE);
            XSSFCellStyle parentStyle = xssfWorkbook.createCellStyle();
            parentStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            parentStyle.setAlignment(HorizontalAlignment.CENTER);
            parentStyle.setFont(font);

            // Each init method writes the title and header rows of its sheet and returns the field
            // keys in column order; the write methods index those arrays by column, which keeps
            // header and data columns aligned.
            String[] contReportNumbers = initContractReportSheet(reportList, contractReportSheet, parentStyle);
            EntryGrid collectItemEntry = this.getControl("collectitementry");
            String[] collectPlanNumbers = initCollectPlanSheet(collectPlanSheet, parentStyle, collectItemEntry);
            EntryGrid contractEntry = this.getControl("entryentity");
            String[] refContNumbers = initRelationContractSheet(refContSheet, parentStyle, contractEntry);
            int reportStartRow = 2;
            // 前两行为标题和表头，数据从第三行开始
            int refContStartRow = 2;
            int collectPlanStartRow = 2;

            // columns is read after initContractReportSheet has filtered the list it got;
            // writeContractReportData loops over columns.size() while reading numbers at the same
            // index, so both sizes must agree.
            List<AbstractReportColumn> columns = reportList.getColumns();

            // Report rows are fetched with indices 1 through rowCount. Each adds one line to the
            // summary sheet and any number of lines to the other two, whose setters return the
            // next free row. Example: contract A with two related contracts and contract B with
            // three fill related-contract rows 2–3 and then 4–6.
            for (int i = 1; i <= rowCount; i++) {
                DynamicObject rowData = reportList.getReportModel().getRowData(i);
                // 设置行数据
                writeContractReportData(columns, contReportNumbers, contractReportSheet, reportStartRow, rowData);
                // 增加一行
                reportStartRow++;

                // A contract with neither related contracts nor audited collection items adds no
                // rows to those sheets, and their row counters stay unchanged.
                DynamicObject contract = rowData.getDynamicObject("contract");
                refContStartRow = setRelationContractData(refContSheet, refContNumbers, refContStartRow, contract);
                collectPlanStartRow = setCollectPlanData(collectPlanSheet, collectPlanNumbers, collectPlanStartRow, contract);
            }

            // 下载Excel
            downloadFile(xssfWorkbook);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "InContractReportFormPlugin_51", "pmgt-pmct-report", new Object[0]));
        }

    }

    /**
     * 下载文件
     * @param xssfWorkbook
     */
    private void downloadFile(XSSFWorkbook xssfWorkbook) {
        // The file name carries today's date in yyyy-MM-dd form inside the localized pattern, so
        // exports on the same day share a display name; the storage path stays distinct through a
        // random UUID.
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String fileName = String.format(ResManager.loadKDString("收入合同一览表-%s.xlsx", "InContractReportFormPlugin_25", "pmgt-pmct-report", new Object[0]),dateFormat.format(date));
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // The whole workbook is serialized into memory before upload; an IOException is
            // rethrown as a KDBizException with a localized message.
            xssfWorkbook.write(outputStream);
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("写入数据异常", "InContractReportFormPlugin_26", "pmgt-pmct-report", new Object[0]));
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
        FileService service = FileServiceFactory.getAttachmentFileService();
        RequestContext ctx = RequestContext.getOrCreate();
        // The path is built from the current request's tenant and account, the app pmct and the
        // report id joined with the UUID, then handed with the bytes to the attachment file
        // service.
        String filePath = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(), "pmct",
                "pmct_incontractrpt" + "_" + UUID.randomUUID().toString(), fileName);
        FileItem fileItem = new FileItem(fileName, filePath, inputStream);
        // 上传文件
        String url = service.upload(fileItem);
        // 获取完整url
        String fullUrl = UrlService.getAttachmentFullUrl(url);
        // 动态文件下载
        this.getView().download(fullUrl);
        // The output stream is closed only after the download call; closing a
        // ByteArrayOutputStream has no effect on the bytes already copied into inputStream.
        try {
            outputStream.close();
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("输出流关闭异常", "InContractReportFormPlugin_27", "pmgt-pmct-report", new Object[0]));
        }
        // The success tip appears only when upload, download and close all finished without an
        // exception.
        this.getView().showSuccessNotification(ResManager.loadKDString("数据导出成功。", "InContractReportFormPlugin_52", "pmgt-pmct-report", new Object[0]));
    }

    private String[] initContractReportSheet(ReportList reportList, XSSFSheet contractReportSheet, XSSFCellStyle parentStyle) {
        // These six report columns are dropped from the summary sheet: the currency, the three
        // amounts that processRowData sums into allchangeamount, plus totalreceiptamount and
        // totalpaymentamount.
        List<String> excludeColumnList = Arrays.asList("currency", "totalreceiptamount", "totalpaymentamount", "totalrevisionoftaxamount", "totalclaimoftaxamount", "totaladditionoftaxamt");
        List<AbstractReportColumn> columns = reportList.getColumns();
        // 过滤掉报表列表中无用的列字段信息
        Iterator<AbstractReportColumn> iterator = columns.iterator();
        while (iterator.hasNext()) {
            // Every column is cast to ReportColumn, so the list must contain only that subtype;
            // removal goes through the iterator so items can be dropped while walking the list.
            ReportColumn field = (ReportColumn) iterator.next();
            String fieldKey = field.getFieldKey();
            if (excludeColumnList.contains(fieldKey)) {
                iterator.remove();
            }
        }
        int size = columns.size();
        String[] title = new String[size];
        String[] numbers = new String[size];
        int index = 0;
        for (AbstractReportColumn column : columns) {
            title[index] = column.getCaption().getLocaleValue();
            numbers[index] = ((ReportColumn) column).getFieldKey();
            index++;
        }
        // Row 0 is the sheet title merged across every kept column; with 12 columns the range
        // spans A1 to L1. Row 1 holds the captions, and data rows begin at index 2.
        XSSFRow row = contractReportSheet.createRow(0);
        // 合并单元格
        CellRangeAddress callRangeAddress = new CellRangeAddress(0, 0, 0, size - 1);
        XSSFCell inCell = row.createCell(0);
        inCell.setCellStyle(parentStyle);
        inCell.setCellValue(ResManager.loadKDString("收入合同一览表", "InContractReportFormPlugin_21", "pmgt-pmct-report", new Object[0]));
        setMergedRegion(callRangeAddress, contractReportSheet);
        row.setHeightInPoints(35);

        // 创建header
        XSSFRow headRow = contractReportSheet.createRow(1);
        headRow.setHeightInPoints(15);
        // 设置表格header
        for (int i = 0; i < size; i++) {
            XSSFCell cell = headRow.createCell(i);
            cell.setCellValue(title[i]);
            // Width 5320 is in POI's unit of 1/256 of a character, about 20.8 characters per
            // column; all three sheets use the same width.
            contractReportSheet.setColumnWidth(i, 5320);
        }
        return numbers;
    }

    private int setCollectPlanData(XSSFSheet collectPlanSheet, String[] collectPlanNumbers, int collectPlanStartRow,
                                   DynamicObject contract) {

        // Same audited-only rule as the collection-item tab; contract and currency are in the
        // selector because writeCollectPlanData reads the contract number, name and currency sign
        // from each item.
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        QFilter contractFilter = new QFilter("contract.id", "=", contract.getPkValue());
        String selector = Stream.of("collecttype", "collectfeq", "collectway", "collectpercent", "collectamount", "plancollecttime",
                "collectedamt", "sourcebilltype", "remarks", "contract", "currency","collectedcomamt", "uncollectedamt",
                "nodesetting","nodesettingsource", "taskcompletestatus","name", "ctrlstrategy", "appliedamt", "appliedcomamt"
                , "appliableamt").collect(Collectors.joining(","));
        DynamicObject[] collectPlans = BusinessDataServiceHelper.load("pmbs_contractcollectitem", selector, new QFilter[]{contractFilter, statusFilter});
        // A null or empty result writes nothing and returns the starting row unchanged.
        if (collectPlans != null && collectPlans.length > 0) {
            for (DynamicObject collectPlan : collectPlans) {
                // 设置行数据
                writeCollectPlanData(collectPlanNumbers, collectPlanSheet, collectPlanStartRow, collectPlan);
                // 增加一行
                collectPlanStartRow++;
            }

        }
        return collectPlanStartRow;
    }


    /**
     * 构建关联合同数据
     */
    public int setRelationContractData(XSSFSheet refContSheet, String[] contractNumbers, int refContStartRow,
                                       DynamicObject contract) {
        // Same related-contract filter as loadContractEntry; the selector adds org,
        // contractstatus, billno and billname because writeRefContractData prints them.
        QFilter filter = new QFilter("contract", "=", contract.getPkValue());
        if (null != contract.getDynamicObject("contract")) {
            filter.or(new QFilter("id", "=", contract.getDynamicObject("contract").getPkValue()));
        }
        String selector = Stream.of("project", "billstatus", "createorg", "currency", "contracttype", "originaloftaxamount",
                "totaloftaxamount", "totalsettleoftaxamount", "totalapplyoftaxamount", "totalrealoftaxamount",
                "totalinvoiceoftaxamount", "totalclaimoftaxamount", "totalrevisionoftaxamount",
                "paydirection", "totaladditionoftaxamt", "org","contractstatus","billno","billname").collect(Collectors.joining(","));
        DynamicObject[] contracts = BusinessDataServiceHelper.load("pmct_contractf7", selector, new QFilter[]{filter});
        if (contracts != null && contracts.length > 0) {
            // Each related contract becomes one row, with the report contract passed along to fill
            // the first two columns.
            for (DynamicObject relationContract : contracts) {
                // 设置行数据
                writeRefContractData(contractNumbers, refContSheet, refContStartRow, relationContract,contract);
                // 增加一行
                refContStartRow++;
            }

        }
        return refContStartRow;
    }


    @NotNull
    public String[] initCollectPlanSheet(XSSFSheet collectPlanSheet, XSSFCellStyle parentStyle, EntryGrid collectItemEntry) {
        // Grid controls minus four hidden keys become the data columns after two fixed leading
        // contract columns; for example 17 remaining controls give collectPlanSize 19, matching
        // the 19 captions in incomePlanTitle.
        List<Control> collectItems = collectItemEntry.getItems();
        List<String> excludeColumnList = Arrays.asList("collectitem", "itemcurrency", "nodesettingsource", "sourcebilltype");
        Iterator<Control> iterator = collectItems.iterator();
        while (iterator.hasNext()) {
            Control field = iterator.next();
            String fieldKey = field.getKey();
            if (excludeColumnList.contains(fieldKey)) {
                iterator.remove();
            }
        }
        int collectPlanSize = collectItems.size() + 2;
        // Row 0 carries two merged titles: columns 0–1 for the income contract and columns 2 to
        // the last one for the collection items.
        XSSFRow collectPlanRow = collectPlanSheet.createRow(0);
        XSSFCell collectPlanCell1 = collectPlanRow.createCell(0);
        XSSFCell collectPlanCell2 = collectPlanRow.createCell(2);
        collectPlanCell1.setCellStyle(parentStyle);
        collectPlanCell1.setCellValue(ResManager.loadKDString("收入合同", "InContractReportFormPlugin_0", "pmgt-pmct-report", new Object[0]));
        collectPlanCell2.setCellStyle(parentStyle);
        collectPlanCell2.setCellValue(ResManager.loadKDString("收款条目", "InContractReportFormPlugin_22", "pmgt-pmct-report", new Object[0]));
        CellRangeAddress collectPlanFirstCallRangeAddress = new CellRangeAddress(0, 0, 0, 1);
        setMergedRegion(collectPlanFirstCallRangeAddress, collectPlanSheet);
        CellRangeAddress collectPlanSecondCallRangeAddress = new CellRangeAddress(0, 0, 2, collectPlanSize - 1);
        setMergedRegion(collectPlanSecondCallRangeAddress, collectPlanSheet);
        collectPlanRow.setHeightInPoints(35);
        // 创建header
        XSSFRow collectPlanHeadRow = collectPlanSheet.createRow(1);
        collectPlanHeadRow.setHeightInPoints(15);
        String[] collectPlanNumbers = new String[collectPlanSize];
        // 前两列为合同编号和合同名称
        collectPlanNumbers[0] = "billno";
        collectPlanNumbers[1] = "billname";
        int index = 2;
        for (Control item : collectItems) {
            // Each remaining control is cast to FieldEdit to read its key; a control of another
            // type here would stop the export with a ClassCastException.
            FieldEdit column = (FieldEdit) item;
            collectPlanNumbers[index] = column.getKey();
            index++;
        }
        // 设置表格标题
        for (int i = 0; i < collectPlanSize; i++) {
            XSSFCell collectPlanCell = collectPlanHeadRow.createCell(i);
            // Captions come from incomePlanTitle by index, not from the grid controls' own
            // captions.
            collectPlanCell.setCellValue(incomePlanTitle[i]);
            collectPlanSheet.setColumnWidth(i, 5320);
        }
        return collectPlanNumbers;
    }

    @NotNull
    public String[] initRelationContractSheet(XSSFSheet contractSheet, XSSFCellStyle parentStyle, EntryGrid contractEntry) {
        // The first grid control is dropped; after that only the count of the rest matters, since
        // contractSize, the remaining controls plus 2, sets the array length and the right edge of
        // the merged title.
        List<Control> contractItems = contractEntry.getItems();
        //移除单据编号，取关联合同的billno
        contractItems.remove(0);
        int contractSize = contractItems.size() + 2;
        XSSFRow contractRow = contractSheet.createRow(0);
        XSSFCell cell1 = contractRow.createCell(0);
        XSSFCell cell2 = contractRow.createCell(2);
        cell1.setCellStyle(parentStyle);
        cell1.setCellValue(ResManager.loadKDString("收入合同", "InContractReportFormPlugin_0", "pmgt-pmct-report", new Object[0]));
        cell2.setCellStyle(parentStyle);
        cell2.setCellValue(ResManager.loadKDString("关联合同", "InContractReportFormPlugin_23", "pmgt-pmct-report", new Object[0]));
        CellRangeAddress firstCallRangeAddress = new CellRangeAddress(0, 0, 0, 1);
        setMergedRegion(firstCallRangeAddress, contractSheet);
        CellRangeAddress secondCallRangeAddress = new CellRangeAddress(0, 0, 2, contractSize - 1);
        setMergedRegion(secondCallRangeAddress, contractSheet);
        contractRow.setHeightInPoints(35);
        // 创建header
        XSSFRow contractHeadRow = contractSheet.createRow(1);
        contractHeadRow.setHeightInPoints(15);
        // Titles and keys are assigned at fixed indices 0 to 20, which needs contractSize of at
        // least 21, that is at least 20 grid controls left after the removal.
        String[] contractTitle = new String[contractSize];
        String[] contractNumbers = new String[contractSize];
        contractTitle[0] = ResManager.loadKDString("合同编号", "InContractReportFormPlugin_2", "pmgt-pmct-report", new Object[0]);
        contractTitle[1] = ResManager.loadKDString("合同名称", "InContractReportFormPlugin_3", "pmgt-pmct-report", new Object[0]);
        contractTitle[2] = ResManager.loadKDString("关联合同收支性质", "InContractReportFormPlugin_29", "pmgt-pmct-report", new Object[0]);
        contractTitle[3] = ResManager.loadKDString("关联合同编码", "InContractReportFormPlugin_30", "pmgt-pmct-report", new Object[0]);
        contractTitle[4] = ResManager.loadKDString("关联合同名称", "InContractReportFormPlugin_31", "pmgt-pmct-report", new Object[0]);
        contractTitle[5] = ResManager.loadKDString("业务组织", "InContractReportFormPlugin_32", "pmgt-pmct-report", new Object[0]);
        contractTitle[6] = ResManager.loadKDString("项目", "InContractReportFormPlugin_33", "pmgt-pmct-report", new Object[0]);
        contractTitle[7] = ResManager.loadKDString("合同状态", "InContractReportFormPlugin_34", "pmgt-pmct-report", new Object[0]);
        contractTitle[8] = ResManager.loadKDString("单据状态", "InContractReportFormPlugin_35", "pmgt-pmct-report", new Object[0]);
        contractTitle[9] = ResManager.loadKDString("创建部门", "InContractReportFormPlugin_50", "pmgt-pmct-report", new Object[0]);
        contractTitle[10] = ResManager.loadKDString("合同类型", "InContractReportFormPlugin_36", "pmgt-pmct-report", new Object[0]);
        contractTitle[11] = ResManager.loadKDString("合同初始金额①", "InContractReportFormPlugin_37", "pmgt-pmct-report", new Object[0]);
        contractTitle[12] = ResManager.loadKDString("累计变动金额②", "InContractReportFormPlugin_38", "pmgt-pmct-report", new Object[0]);
        contractTitle[13] = ResManager.loadKDString("合同总金额③", "InContractReportFormPlugin_39", "pmgt-pmct-report", new Object[0]);
        contractTitle[14] = ResManager.loadKDString("累计结算金额④", "InContractReportFormPlugin_40", "pmgt-pmct-report", new Object[0]);
        contractTitle[15] = ResManager.loadKDString("合同剩余金额③-④", "InContractReportFormPlugin_41", "pmgt-pmct-report", new Object[0]);
        contractTitle[16] = ResManager.loadKDString("累计付款申请金额⑥", "InContractReportFormPlugin_42", "pmgt-pmct-report", new Object[0]);
        contractTitle[17] = ResManager.loadKDString("累计实付金额⑦", "InContractReportFormPlugin_43", "pmgt-pmct-report", new Object[0]);
        contractTitle[18] = ResManager.loadKDString("累计应付金额④-⑦", "InContractReportFormPlugin_44", "pmgt-pmct-report", new Object[0]);
        contractTitle[19] = ResManager.loadKDString("累计收票金额⑨", "InContractReportFormPlugin_45", "pmgt-pmct-report", new Object[0]);
        contractTitle[20] = ResManager.loadKDString("剩余未收票金额⑩", "InContractReportFormPlugin_46", "pmgt-pmct-report", new Object[0]);
        // Keys for columns 0 and 1 point writeRefContractData at the report contract; ref-prefixed
        // keys select the related contract's values or the amounts derived from them.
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
        // 设置表格标题
        for (int i = 0; i < contractSize; i++) {
            XSSFCell contractCell = contractHeadRow.createCell(i);
            contractCell.setCellValue(contractTitle[i]);
            contractSheet.setColumnWidth(i, 5320);
        }
        return contractNumbers;
    }

    /**
     * 设置合并单元格边框
     *
     * @param cellAddresses 单元格地址
     * @param sheet         sheet
     */
    public static void setMergedRegion(CellRangeAddress cellAddresses, XSSFSheet sheet) {
        // Merging alone draws no borders, so RegionUtil adds a medium border along each outer edge
        // of the merged range.
        sheet.addMergedRegion(cellAddresses);
        RegionUtil.setBorderTop(BorderStyle.MEDIUM, cellAddresses, sheet);
        RegionUtil.setBorderBottom(BorderStyle.MEDIUM, cellAddresses, sheet);
        RegionUtil.setBorderLeft(BorderStyle.MEDIUM, cellAddresses, sheet);
        RegionUtil.setBorderRight(BorderStyle.MEDIUM, cellAddresses, sheet);
    }

    /**
     * 合同一览表指标构造
     *
     * @param columns  字段名
     * @param numbers  字段key
     * @param sheet    Sheet
     * @param startRow 开始行
     * @param data     数据
     */
    private void writeContractReportData(List<AbstractReportColumn> columns, String[] numbers, XSSFSheet sheet, int startRow,
                                         DynamicObject data) {
        // Property metadata comes from the report entity pmct_incontractrpt and is used only to
        // detect combo fields when formatting.
        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmct_incontractrpt");
        XSSFRow curRow = sheet.createRow(startRow);
        for (int i = 0; i < columns.size(); i++) {
            XSSFCell dataCell = curRow.createCell(i);
            Object value = null;
            // Keys that describe the contract are read from the row's contract object, by dotted
            // path where the value is the name of a referenced record; any other key is read
            // straight from the report row.
            if ("contract".equals(numbers[i])) {
                value = data.getDynamicObject("contract").get("billno");
            } else if ("project".equals(numbers[i])&&data.getDynamicObject("project")!=null) {
                value = data.getDynamicObject("contract").get("project.name");
            } else if ("contractname".equals(numbers[i])) {
                value = data.getDynamicObject("contract").get("billname");
            } else if ("contractorg".equals(numbers[i])) {
                value = data.getDynamicObject("contract").get("org.name");
            } else if ("contractstatus".equals(numbers[i])) {
                value = data.getDynamicObject("contract").get("contractstatus.name");
            } else if ("billstatus".equals(numbers[i])) {
                // Bill status maps A to the temp-save label, B to the submitted label and any
                // other value to the audited label.
                if (data.getDynamicObject("contract").get("billstatus").equals("A")) {
                    value=ResManager.loadKDString("暂存", "InContractReportFormPlugin_47", "pmgt-pmct-report", new Object[0]);
                } else if (data.getDynamicObject("contract").get("billstatus").equals("B")) {
                    value=ResManager.loadKDString("已提交", "InContractReportFormPlugin_48", "pmgt-pmct-report", new Object[0]);
                } else {
                    value=ResManager.loadKDString("已审核", "InContractReportFormPlugin_49", "pmgt-pmct-report", new Object[0]);
                }
            } else if ("conttype".equals(numbers[i])) {
                value = data.getDynamicObject("contract").get("contracttype.name");
            }else if ("createorg".equals(numbers[i])) {
                value = data.getDynamicObject("contract").get("createorg.name");
            }else {
                value = data.get(numbers[i]);
            }
            // 通过数据对象类型获取到具体的属性实体
            IDataEntityProperty property = dt.findProperty(numbers[i]);
            // Every row needs a currency: its sign prefixes amounts and its amtprecision sets
            // their scale.
            DynamicObject currency = data.getDynamicObject("currency");
            String currencySign = currency.getString("sign");
            int amtprecision = currency.getInt("amtprecision");
            String cellValue ;
            // comboProp
            if (property instanceof ComboProp) {
                ComboProp comboProp = (ComboProp) property;
                cellValue = comboProp.getItemByName(value.toString());
            }else if (value instanceof BigDecimal){
                cellValue = ((BigDecimal) value).setScale(amtprecision, RoundingMode.HALF_UP).toPlainString();
                if ("0E-10".equals(cellValue)){
                    cellValue = BigDecimal.ZERO.setScale(amtprecision).toString();
                }
                cellValue = currencySign +cellValue;
            } else {
                // Other values are written as text, and a null value leaves the cell value null.
                cellValue = value != null ? value.toString() : null;
            }
            dataCell.setCellValue(cellValue);
        }
    }


    private void writeCollectPlanData(String[] numbers, XSSFSheet sheet, int startRow, DynamicObject data) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmct_incontractrpt");
        XSSFRow curRow = sheet.createRow(startRow);
        // Planned collection dates are printed as yyyy-MM-dd through this per-row formatter.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        for (int i = 0; i < numbers.length; i++) {
            XSSFCell dataCell = curRow.createCell(i);
            Object value;
            // Keys follow the same scheme as the summary sheet: billno and billname come from the
            // item's contract, reference fields become display names, and other keys read the item
            // field directly; collectway and plancollecttime fall through to that direct read when
            // empty.
            if ("billno".equals(numbers[i])) {
                value = data.getDynamicObject("contract").get("billno");
            } else if ("billname".equals(numbers[i])) {
                value = data.getDynamicObject("contract").getString("billname");
            } else if ("collectway".equals(numbers[i])&&data.getDynamicObject("collectway")!=null) {
                value = data.getDynamicObject("collectway").getLocaleString("name");
            } else if ("plancollecttime".equals(numbers[i])&&data.getDate("plancollecttime")!=null) {//计划收款日期
                value = df.format(data.getDate("plancollecttime"));
            } else if ("nodesetting".equals(numbers[i])) {
                value = getNodeSettingName(data);
            } else if ("taskcompletestatus".equals(numbers[i])) {
                DynamicObject nodeSetting = data.getDynamicObject("nodesetting");
                if (nodeSetting != null) {
                    // Completion status is looked up per item through ContractPayItemHelper with a
                    // one-element array, while the tab uses ContractCollectItemHelper for the
                    // whole batch; both maps are keyed by source first and node primary key
                    // second.
                    Map<String, Map<Object, String>> srcObjCompleteMap = ContractPayItemHelper.getSrcObjCompleteMap(new DynamicObject[]{data});
                    String nodeSettingSource = data.getString("nodesettingsource");
                    Map<Object, String> nodeObjCompMap = srcObjCompleteMap.get(nodeSettingSource);
                    value = nodeObjCompMap != null ? nodeObjCompMap.get(nodeSetting.getPkValue()) : "";
                } else {
                    value = "";
                }
            } else if ("itemname".equals(numbers[i])) {
                value = data.getLocaleString("name");
            } else if ("ctrlstrategy".equals(numbers[i])) {
                CtrlStrategyEnum ctrlStrategyEnum = CtrlStrategyEnum.getEnumByValue(data.getString("ctrlstrategy"));
                value = ctrlStrategyEnum != null ? ctrlStrategyEnum.getName() : "";
            } else if ("collectpercent".equals(numbers[i])) {
                // The percentage is scaled to four decimals with HALF_UP, so 33.333333 becomes
                // 33.3333; a null percentage stops the export with an exception.
                value = data.getBigDecimal(numbers[i]).setScale(4,RoundingMode.HALF_UP);
            } else {
                value = data.get(numbers[i]);
            }
            // 通过数据对象类型获取到具体的属性实体
            IDataEntityProperty property = dt.findProperty(numbers[i]);
            DynamicObject currency = data.getDynamicObject("currency");
            String currencySign = currency.getString("sign");
            int amtprecision = currency.getInt("amtprecision");
            String cellValue;
            // comboProp
            if (property instanceof ComboProp) {
                ComboProp comboProp = (ComboProp) property;
                if (value != null) {
                    cellValue = comboProp.getItemByName(value.toString());
                } else {
                    cellValue = "";
                }
            } else if (property instanceof AmountProp) {
                if (value != null) {
                    cellValue = ((BigDecimal) value).setScale(amtprecision, RoundingMode.HALF_UP).toPlainString();
                    if ("0E-10".equals(cellValue)) {
                        cellValue = BigDecimal.ZERO.setScale(amtprecision).toString();
                    }
                    cellValue = currencySign + cellValue;
                } else {
                    // A null amount prints as zero at the currency precision without the sign, for
                    // example 0.00 at precision 2, whereas non-null amounts carry the sign.
                    cellValue = BigDecimal.ZERO.setScale(amtprecision).toString();
                }
            } else {
                cellValue = value != null ? value.toString() : null;
            }
            dataCell.setCellValue(cellValue);
        }
    }

    /**
     * The display name depends on the entity type of the referenced node: task and WBS nodes use
     * name, any other type uses workitem; with no node set it returns null, leaving the cell value
     * null.
     */
    private ILocaleString getNodeSettingName(DynamicObject data) {
        DynamicObject nodesetting = data.getDynamicObject("nodesetting");
        if (nodesetting == null) {
            return null;
        } else {
            String name = nodesetting.getDynamicObjectType().getName();
            if (StringUtils.equals(name, NodeSettingSourceEnum.PMBS_TASK.getValue())) {
                return nodesetting.getLocaleString("name");
            } else if (StringUtils.equals(name, "pmbs_wbs")) {
                return nodesetting.getLocaleString("name");
            } else {
                return nodesetting.getLocaleString("workitem");
            }
        }
    }

    /**
     * data is the related contract and contractData the report contract; the amounts are read once
     * per row, before the column loop.
     */
    private void writeRefContractData(String[] numbers, XSSFSheet sheet, int startRow, DynamicObject data,DynamicObject contractData) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmct_incontractrpt");
        XSSFRow curRow = sheet.createRow(startRow);
        // 合同总金额
        BigDecimal totalAmt = data.getBigDecimal("totaloftaxamount");
        // 累计签证金额
        BigDecimal totalClaimAmt = data.getBigDecimal("totalclaimoftaxamount");
        // 累计补充合同金额
        BigDecimal totalAdditionOfTaxAmt = data.getBigDecimal("totaladditionoftaxamt");
        // 累计变更金额
        BigDecimal totalRevisionAmt = data.getBigDecimal("totalrevisionoftaxamount");
        // 累计结算金额
        BigDecimal totalSettleAmt = data.getBigDecimal("totalsettleoftaxamount");
        // 累计实付金额
        BigDecimal totalRealAmt = data.getBigDecimal("totalrealoftaxamount");
        // 累计收票金额
        BigDecimal totalInvoiceAmt = data.getBigDecimal("totalinvoiceoftaxamount");
        // Each key from initRelationContractSheet selects one value; a key matching no branch
        // leaves the value null and the cell value null.
        for (int i = 0; i < numbers.length; i++) {
            XSSFCell dataCell = curRow.createCell(i);
            Object value = null;
            if ("billno".equals(numbers[i])) {
                value = contractData.get("billno");
            } else if ("billname".equals(numbers[i])) {
                value = contractData.get("billname");
            } else if("refcontract".equals(numbers[i])){
                value=data.get("billno");
            } else if ("refcontractname".equals(numbers[i])) {
                value = data.get("billname");
            }else if ("refpaydirection".equals(numbers[i]) && !data.getString("paydirection").isEmpty()) {
                if (data.getString("paydirection").equals("out")) {
                    value = PayDirectionEnum.OUT.getName();
                } else {
                    value = PayDirectionEnum.IN.getName();
                }
            } else if ("refcontractorg".equals(numbers[i])) {
                // org, createorg and contractstatus are dereferenced without null checks, so
                // related contracts must have them; project and contract type are checked and give
                // a null value when absent.
                value = data.getDynamicObject("org").get("name");
            } else if ("refcreateorg".equals(numbers[i])) {
                value = data.getDynamicObject("createorg").get("name");
            } else if ("refproject".equals(numbers[i])&&data.getDynamicObject("project")!=null) {
                value = data.getDynamicObject("project").get("name");
            } else if ("refrelatecontstatus".equals(numbers[i])) {
                value = data.getDynamicObject("contractstatus").get("name");
            } else if ("refbillstatus".equals(numbers[i])) {
                // Here bill status uses StatusEnum names: A gives temp-save, B unchecked, and any
                // other value checked.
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
                // 合同初始金额
                value = data.get("originaloftaxamount");
            } else if ("ref_changeamount".equals(numbers[i])) {
                // 累计变动金额
                value = totalClaimAmt.add(totalRevisionAmt).add(totalAdditionOfTaxAmt);
            } else if ("ref_totaloftaxamount".equals(numbers[i])) {
                // 合同总金额
                value = totalAmt;
            } else if ("reftotalsettleoftaxamount".equals(numbers[i])) {
                // 累计结算金额
                value = totalSettleAmt;
            } else if ("ref_totalunsettleamount".equals(numbers[i])) {
                // 合同剩余金额
                value = totalAmt.subtract(totalSettleAmt);
            } else if ("ref_totalapplyoftaxamount".equals(numbers[i])) {
                // 累计付款申请金额
                value = data.get("totalapplyoftaxamount");
            } else if ("ref_totalrealoftaxamount".equals(numbers[i])) {
                // 累计实付金额
                value = totalRealAmt;
            } else if ("reftotalunrealoftaxamount".equals(numbers[i])) {
                // 累计应付金额
                value = totalSettleAmt.subtract(totalRealAmt);
            } else if ("ref_totalinvoiceoftaxamt".equals(numbers[i])) {
                // 累计收票金额
                value = totalInvoiceAmt;
            } else if ("ref_uninvoiceamt".equals(numbers[i])) {
                // 剩余未收票金额
                value = totalSettleAmt.subtract(totalInvoiceAmt);
            }
            // Formatting mirrors the summary sheet: combo properties by item name, BigDecimal
            // values scaled to the currency precision and prefixed with its sign, everything else
            // as text.
            String cellValue = null;
            // 通过数据对象类型获取到具体的属性实体
            IDataEntityProperty property = dt.findProperty(numbers[i]);
            DynamicObject currency = data.getDynamicObject("currency");
            String currencySign = currency.getString("sign");
            int amtprecision = currency.getInt("amtprecision");
            if (property instanceof ComboProp) {
                ComboProp comboProp = (ComboProp) property;
                if (value != null) {
                    cellValue = comboProp.getItemByName(value.toString());
                }
            }else if (value instanceof BigDecimal){
                cellValue = ((BigDecimal) value).setScale(amtprecision, RoundingMode.HALF_UP).toPlainString();
                if ("0E-10".equals(cellValue)){
                    cellValue = BigDecimal.ZERO.setScale(amtprecision).toString();
                }
                cellValue=currencySign+cellValue;
            } else {
                cellValue = value != null ? value.toString() : null;
            }
            dataCell.setCellValue(cellValue);
        }
    }

}
