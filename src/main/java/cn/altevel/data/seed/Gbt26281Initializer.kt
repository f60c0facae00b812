/*
 * Seeds the database with the GB/T 26281-2021 rotary kiln heat-balance category tree and formulas,
 * and turns built-in plan specs into step calculation plans. initialize inserts a root category,
 * then sections, then subsections. It then inserts each formula with its variable rows and
 * test-evaluates the formula, returning a map from formula name to id. buildPlans takes that map,
 * or the one from buildFormulaIdMap, and finds each plan step's formula by name. It links steps
 * through generated symbols, so plans can only be built after the formulas exist in the database.
 */
package cn.altevel.data.seed

import cn.altevel.data.db.AppDatabase
import cn.altevel.data.db.CategoryEntity
import cn.altevel.data.db.FormulaEntity
import cn.altevel.data.db.FormulaVariableEntity
import cn.altevel.service.ExpressionEvaluator
import cn.altevel.service.StepCalcPlan
import cn.altevel.service.StepFormulaRef

/**
 * Holds the seed data and plan specs as read-only lists, with no mutable state between calls. Each
 * call works only on the database or map it is given.
 */
object Gbt26281Initializer {

    /**
     * One input of a formula. A null defaultVal means no default is stored. A blank unit is left
     * out of the summary text built for FormulaEntity.symbolDescription.
     */
    private data class VarDef(
        val name: String,
        val displayName: String,
        val unit: String = "",
        val defaultVal: Double? = null,
        val description: String = ""
    )

    /**
     * One seeded formula. categoryKey must equal a section or subsection key registered in
     * initialize, or the formula is skipped there. resultName is not unique across sections:
     * "q,in" is the result of the 5.1.2, 5.2.2 and 6 totals. So formulas are told apart by name,
     * which also keys the id map and the plan steps.
     */
    private data class FormulaDef(
        val name: String,
        val categoryKey: String,
        val resultName: String,
        val expression: String,
        val description: String,
        val unit: String,
        val variables: List<VarDef>
    )

    /**
     * Formula seeds in insertion order. Variable names such as "q,in,l" are used verbatim as
     * identifiers in the expression text and as variable keys, so a name must be spelled the same
     * in both. With the defaults used for the check in initialize, the cooler dust formula gives ε
     * = 0.04 and five other inputs of 1. That is 0.04/0.96*(1+1+1+1+1) ≈ 0.2083.
     */
    private val formulaDefs = listOf(
        // ── 5.1.2 物料平衡 - 收入 ──
        FormulaDef("收入料量(q,in)", "5.1.2", "q,in",
            "q,SM+q,in,l+q,in,s+q,in,g+q,lime+q,lp+q,lp,recycle+q,dust",
            "回转窑系统收入物料总量", "kg/kg,cl",
            listOf(
                VarDef("q,SM", "入窑生料"), VarDef("q,in,l", "窑尾电收尘"),
                VarDef("q,in,s", "窑头电收尘"), VarDef("q,in,g", "窑尾烟室"),
                VarDef("q,lime", "生石灰"), VarDef("q,lp", "液压系统角点油"),
                VarDef("q,lp,recycle", "液压系统角点回收油"), VarDef("q,dust", "冷却机漏风尘")
            )),

        FormulaDef("生料(MSM)", "5.1.2", "MSM",
            "kln,cl*(100-L1)/(100-LSM)",
            "入窑生料消耗量折算", "kg/kg,cl",
            listOf(
                VarDef("kln,cl", "熟料KH计算值"), VarDef("L1", "原煤灰分"),
                VarDef("LSM", "生料灼减")
            )),

        FormulaDef("窑尾电收尘(q,in,l)", "5.1.2", "q,in,l",
            "dust,out*EFF,l*DTRS",
            "窑尾电收尘器回灰", "kg/kg,cl",
            listOf(
                VarDef("dust,out", "窑尾烟气含尘"), VarDef("EFF,l", "窑尾除尘效率"),
                VarDef("DTRS", "入窑回灰量")
            )),

        FormulaDef("窑头电收尘(q,in,s)", "5.1.2", "q,in,s",
            "dust,out*EFF,s*DTRS",
            "窑头电收尘器回灰", "kg/kg,cl",
            listOf(
                VarDef("dust,out", "窑尾烟气含尘"), VarDef("EFF,s", "窑头除尘效率"),
                VarDef("DTRS", "入窑回灰量")
            )),

        FormulaDef("窑尾烟室(q,in,g)", "5.1.2", "q,in,g",
            "0.1602*kln,cl",
            "窑尾烟室物料", "kg/kg,cl",
            listOf(
                VarDef("kln,cl", "熟料KH计算值")
            )),

        FormulaDef("角点油(q,lp)", "5.1.2", "q,lp",
            "q,y*qm*rlp",
            "液压系统角点油损耗", "kg/kg,cl",
            listOf(
                VarDef("q,y", "液压介质年用量"), VarDef("qm", "实际生产熟料量"),
                VarDef("rlp", "投料量", defaultVal = 1.0)
            )),

        FormulaDef("回收油(q,lp,recycle)", "5.1.2", "q,lp,recycle",
            "q,lp*rlpr",
            "回收角点油量", "kg/kg,cl",
            listOf(
                VarDef("q,lp", "角点油损耗量"), VarDef("rlpr", "回收率")
            )),

        FormulaDef("冷却机尘(q,dust)", "5.1.2", "q,dust",
            "\u03b5/(1-\u03b5)*(q,in,l+q,in,s+q,in,g+MSM+q,lime)",
            "冷却机漏风尘", "kg/kg,cl",
            listOf(
                VarDef("\u03b5", "正常生产条件下总收入物料的平均损失率", defaultVal = 0.04),
                VarDef("q,in,l", "窑尾电收尘"), VarDef("q,in,s", "窑头电收尘"),
                VarDef("q,in,g", "窑尾烟室"), VarDef("MSM", "入窑生料"), VarDef("q,lime", "生石灰")
            )),

        FormulaDef("USC", "5.1.2", "USC",
            "D1i5*q,in",
            "入窑物料单位熟料消耗量", "kg/kg,cl",
            listOf(
                VarDef("D1i5", "组成i在标准质量基准下的烧损值", defaultVal = 1.0),
                VarDef("q,in", "收入料量")
            )),

        FormulaDef("MSC", "5.1.2", "MSC",
            "USC*q,cl",
            "入窑物料消耗量", "kg/d",
            listOf(
                VarDef("USC", "入窑物料单位熟料消耗量"), VarDef("q,cl", "熟料产量")
            )),

        // ── 5.1.3 物料平衡 - 支出 ──
        FormulaDef("支出料量(q,out)", "5.1.3", "q,out",
            "MCL+q,out,l+q,out,s+q,in,g+q,lime+q,lp+q,lp,recycle+q,dust",
            "回转窑系统支出物料总量", "kg/kg,cl",
            listOf(
                VarDef("MCL", "熟料消耗量"), VarDef("q,out,l", "窑尾电收尘"),
                VarDef("q,out,s", "窑头电收尘"), VarDef("q,in,g", "窑尾烟室"),
                VarDef("q,lime", "生石灰"), VarDef("q,lp", "液压系统角点油"),
                VarDef("q,lp,recycle", "液压系统角点回收油"), VarDef("q,dust", "冷却机漏风尘")
            )),

        FormulaDef("窑尾电收尘(q,out,l)", "5.1.3", "q,out,l",
            "dust,out",
            "支出窑尾电收尘器回灰", "kg/kg,cl",
            listOf(
                VarDef("dust,out", "窑尾烟气含尘")
            )),

        FormulaDef("窑头电收尘(q,out,s)", "5.1.3", "q,out,s",
            "dust,out",
            "支出窑头电收尘器回灰", "kg/kg,cl",
            listOf(
                VarDef("dust,out", "窑尾烟气含尘")
            )),

        FormulaDef("熟料消耗量(MCL)", "5.1.3", "MCL",
            "q,cl+(qsp*\u03b7_out_dust/100+qin*\u03b7_in_dust/100-(qsp*CSO4/CaO+qin*CINL/CaO))/(100-il)",
            "熟料消耗量(考虑含SO3和CO2折算)", "kg/kg,cl",
            listOf(
                VarDef("q,cl", "熟料产量"), VarDef("qsp", "窑尾电收尘器回灰量"),
                VarDef("qin", "窑头电收尘器回灰量"), VarDef("\u03b7_out_dust", "窑尾电收尘器回灰CaO含量"),
                VarDef("\u03b7_in_dust", "窑头电收尘器回灰CaO含量"), VarDef("CSO4", "窑尾烟气含尘量"),
                VarDef("CINL", "窑头烟气含尘量"), VarDef("CaO", "熟料中CaO含量"),
                VarDef("il", "入窑生料烧失量", defaultVal = 35.0)
            )),

        FormulaDef("产尘统计误差εdust", "5.1.3", "\u03b5dust",
            "q,dust/q,cl",
            "产尘统计误差", "kg/kg,cl",
            listOf(
                VarDef("q,dust", "冷却机尘(kg/h)"), VarDef("q,cl", "熟料产量")
            )),

        // ── 5.2.2 热量平衡 - 收入 ──
        FormulaDef("收入热量(q,in)", "5.2.2", "q,in",
            "Q,l+Q,s+Qd,g+QCO2+(qp+q_,p+qf+qr)*0.9+(Qp+Q_p+qLp+qr)*0.78",
            "回转窑系统收入热量总和", "kJ/kg,cl",
            listOf(
                VarDef("Q,l", "窑尾收尘热量"), VarDef("Q,s", "窑头收尘热量"),
                VarDef("Qd,g", "钙化分解热"), VarDef("QCO2", "燃料中CO2带入热"),
                VarDef("qp", "筒辊干燥用煤量"), VarDef("q_,p", "辊磨用煤量"),
                VarDef("qf", "分解炉用煤量"), VarDef("qr", "窑尾电收尘器灰量"),
                VarDef("Qp", "筒辊干燥带入热量"), VarDef("Q_p", "辊磨带入热量"),
                VarDef("qLp", "角点油带入热量")
            )),

        FormulaDef("窑尾收尘热量(Q,l)", "5.2.2", "Q,l",
            "Qd,l+Q_p+qr*28",
            "窑尾电收尘带入系统的热量", "kJ/kg,cl",
            listOf(
                VarDef("Qd,l", "窑尾收尘热平衡"), VarDef("Q_p", "辊磨带入热量"),
                VarDef("qr", "窑尾电收尘器灰量")
            )),

        FormulaDef("窑头收尘热量(Q,s)", "5.2.2", "Q,s",
            "Qd,s",
            "窑头电收尘带入系统热量", "kJ/kg,cl",
            listOf(
                VarDef("Qd,s", "窑头收尘热量")
            )),

        FormulaDef("钙化分解热(Qd,g)", "5.2.2", "Qd,g",
            "max(qm-qin-qsp,0)*1773.217-min(qm-qin-qsp,0)*0.9*\u03b3a*290.299",
            "入窑生料中CaCO3带入CO2分解热", "kJ/kg,cl",
            listOf(
                VarDef("qm", "实际生产熟料量"), VarDef("qin", "窑头电收尘灰量"),
                VarDef("qsp", "窑尾电收尘灰量"), VarDef("\u03b3a", "煅烧系数(石灰石120%,白云石125%)")
            )),

        FormulaDef("CO2带入热(QCO2)", "5.2.2", "QCO2",
            "O1*(W+0.9*(0.65*H1+0.35*H2))*1773.217 *min(qi,min(qm,qn))/qi",
            "燃料中CO2带入的热量", "kJ/kg,cl",
            listOf(
                VarDef("O1", "1kg收干基煤量"), VarDef("W", "燃煤含氧量"),
                VarDef("H1", "燃煤含碳量"), VarDef("H2", "燃煤含氢量"),
                VarDef("qi", "窑尾分解炉喷煤量比例", defaultVal = 1.0),
                VarDef("qm", "碳酸盐比例", defaultVal = 1.0),
                VarDef("qn", "公式7喷煤量比例", defaultVal = 1.0)
            )),

        FormulaDef("用热转化系数\u03b3a", "5.2.2", "\u03b3a",
            "(2*qCO2+\u03b2*qSO3+\u03b4*qR2O-qSCSO*Qs,out/q,cl-qSCSS*Qs,in/q,cl-qSCSC*Q,c,out/q,cl)/1000",
            "用热转化系数", "无量纲",
            listOf(
                VarDef("qCO2", "CO2含量"), VarDef("\u03b2", "SO3惩罚系数", defaultVal = 0.65),
                VarDef("qSO3", "SO3折减系数"), VarDef("\u03b4", "碱含量惩罚系数", defaultVal = 2.89),
                VarDef("qR2O", "碱含量折减系数"), VarDef("qSCSO", "0.279mol/100000kJ", defaultVal = 0.000002790),
                VarDef("Qs,out", "窑尾收尘热量"), VarDef("q,cl", "熟料产量"),
                VarDef("qSCSS", "0.266mol/100000kJ", defaultVal = 0.000002660),
                VarDef("Qs,in", "窑头收尘热量"), VarDef("qSCSC", "0.262mol/100000kJ", defaultVal = 0.000002620),
                VarDef("Q,c,out", "燃料中碳含量")
            )),

        FormulaDef("CO2含量(qCO2)", "5.2.2", "qCO2",
            "min(qi,min(qm,qn))*0.9*(0.65*H1+0.35*H2)*1000/qi",
            "二氧化碳含量", "mol/kg,cl",
            listOf(
                VarDef("qi", "窑尾分解炉喷煤量比例", defaultVal = 1.0),
                VarDef("qm", "碳酸盐比例", defaultVal = 1.0),
                VarDef("qn", "公式7喷煤量比例", defaultVal = 1.0),
                VarDef("H1", "燃煤含碳量"), VarDef("H2", "燃煤含氢量")
            )),

        // ── 5.2.3 热量平衡 - 支出 ──
        FormulaDef("支出热量(q,out)", "5.2.3", "q,out",
            "Q,cl+Q,l,out+Q,s,out+QCO2+(Qsc0,out+qsc0,fh+Qsch,out+Qsd,out+Qsf,out+Qsr,out)*1000",
            "回转窑系统支出热量总和", "kJ/kg,cl",
            listOf(
                VarDef("Q,cl", "熟料带出热量"), VarDef("Q,l,out", "窑尾电收尘带出热量"),
                VarDef("Q,s,out", "窑头电收尘带出热量"), VarDef("QCO2", "废气带出热"),
                VarDef("Qsc0,out", "煤带出热量"), VarDef("qsc0,fh", "蒸发水需要热"),
                VarDef("Qsch,out", "公式10支出热量"), VarDef("Qsd,out", "熟料煅烧用热"),
                VarDef("Qsf,out", "煤粉干燥用热"), VarDef("Qsr,out", "贮尘箱带出热量")
            )),

        FormulaDef("熟料带出热量(Q,cl)", "5.2.3", "Q,cl",
            "q,cl*(10-D_53)*1497",
            "窑头带出系统的热量", "kJ/kg,cl",
            listOf(
                VarDef("q,cl", "熟料产量"),
                VarDef("D_53", "窑头带出系统热量", defaultVal = 0.2222)
            )),

        FormulaDef("窑尾电收尘带出热量(Q,l,out)", "5.2.3", "Q,l,out",
            "qr,L*28",
            "窑尾电收尘带出热量", "kJ/kg,cl",
            listOf(
                VarDef("qr,L", "窑尾电收尘灰量")
            )),

        FormulaDef("窑头电收尘带出热量(Q,s,out)", "5.2.3", "Q,s,out",
            "0",
            "窑头电收尘带出热量(公式13)", "kJ/kg,cl",
            emptyList()),

        FormulaDef("废气带出热量(QCO2)", "5.2.3", "QCO2",
            "O1*(W+0.9*(0.65*H1+0.35*H2))*553.4+O1*(W*(L2+L3)+(l1+l4)*(0.9*(0.65*H1+0.35*H2)+W))*1000",
            "窑系统及冷却机废气带出热量", "kJ/kg,cl",
            listOf(
                VarDef("O1", "1kg收干基煤量"), VarDef("W", "燃煤含氧量"),
                VarDef("L2", "收干基空气耗量"), VarDef("L3", "空气中的含氧量"),
                VarDef("l1", "空气理论需氧量"), VarDef("l4", "空气含水量"),
                VarDef("H1", "燃煤含碳量"), VarDef("H2", "燃煤含氢量")
            )),

        FormulaDef("煤带出热量(Qsc0,out)", "5.2.3", "Qsc0,out",
            "qr,c*1000",
            "煤灰带入系统的热量", "kJ/kg,cl",
            listOf(
                VarDef("qr,c", "窑尾烟室灰量")
            )),

        FormulaDef("蒸发水热量(qsc0,fh)", "5.2.3", "qsc0,fh",
            "0.0162*(MW,s,in+MW,sp)*kln,cl*2256.93",
            "蒸发物料中水需要的热量", "kJ/kg,cl",
            listOf(
                VarDef("MW,s,in", "入窑生料水分"), VarDef("MW,sp", "窑尾电收尘器回灰带入水量"),
                VarDef("kln,cl", "熟料KH")
            )),

        FormulaDef("支出热量公式10(Qsch,out)", "5.2.3", "Qsch,out",
            "qAH,L*1.506*tAH,L+qINL,L*1.506*tINL,L+qE,L*1.003*687.5+qAH,S*1.465*tAH,S+qINL,S*1.465*tINL,S+qE,S*0.906*614.6+qENL*0.906*614.6",
            "系统支出热量中热量物料流", "kJ/kg,cl",
            listOf(
                VarDef("qAH,L", "热量平衡中窑尾预热器系统排风量", unit = "Nm3/kg,cl"),
                VarDef("tAH,L", "窑尾预热器排风温度", unit = "℃"),
                VarDef("qINL,L", "窑头冷却机窑头排风量", unit = "Nm3/kg,cl"),
                VarDef("tINL,L", "窑头冷却机窑头排风温度", unit = "℃"),
                VarDef("qE,L", "窑尾预热器漏风量", unit = "Nm3/kg,cl"),
                VarDef("qAH,S", "窑头冷却机窑尾排风机风量", unit = "Nm3/kg,cl"),
                VarDef("tAH,S", "窑头冷却机窑尾排风机温度", unit = "℃"),
                VarDef("qINL,S", "窑头冷却机中部排风量", unit = "Nm3/kg,cl"),
                VarDef("tINL,S", "窑头冷却机中部排风温度", unit = "℃"),
                VarDef("qE,S", "窑头冷却机漏风量", unit = "Nm3/kg,cl"),
                VarDef("qENL", "窑头冷却机废气所带走的其他损失热量", unit = "Nm3/kg,cl")
            )),

        FormulaDef("熟料煅烧用热(Qsd,out)", "5.2.3", "Qsd,out",
            "qsr",
            "熟料煅烧及液体燃料用热", "kJ/kg,cl",
            listOf(
                VarDef("qsr", "窑系统热量平衡中热量转化成筒辊煤干燥尾气带入的热量")
            )),

        FormulaDef("煤粉干燥用热(Qsf,out)", "5.2.3", "Qsf,out",
            "(q,1,sum+q,p,sum+q,S)*V*C*(345+273+atw)-qp*(qp*C*atw+qp*(1-M+gp)*\u03b8+tp*C*(345+273+atw)+Tg*C*Mg*qp*(1-360/A*gp))*1773.217*min(qi,min(qm,qn))/qn",
            "煤粉干燥热量支出", "kJ/kg,cl",
            listOf(
                VarDef("q,1,sum", "生箱总量"), VarDef("q,p,sum", "煤磨总量"),
                VarDef("q,S", "生箱漏风量"), VarDef("C", "空气定压比热容"),
                VarDef("atw", "燃料燃烧热"), VarDef("qp", "筒辊干燥用煤量"),
                VarDef("M", "干燥煤分"), VarDef("gp", "干燥煤重"),
                VarDef("\u03b8", "尾气辊磨出口与焦炭氧化热", defaultVal = 14233.205),
                VarDef("tp", "尾气与焦炭温度"), VarDef("Tg", "烧失量生成气体运出热", defaultVal = 24.559),
                VarDef("Mg", "燃料燃烧生成碳量", unit = "mol/s"),
                VarDef("A", "燃料燃烧生成热量", unit = "mol/s"),
                VarDef("qi", "窑尾分解炉喷煤量比例"), VarDef("qm", "碳酸盐比例"),
                VarDef("qn", "公式7喷煤量比例"), VarDef("V", "风量系数")
            )),

        FormulaDef("贮灰箱带出热量(Qsr,out)", "5.2.3", "Qsr,out",
            "q,r*(Qs,out+Qs,in-qs,fh)*V*C*(t,rsc,out-25)",
            "入窑物料中被换气使用风量", "kJ/kg,cl",
            listOf(
                VarDef("q,r", "窑头电收尘器带入系统灰量"),
                VarDef("Qs,out", "窑尾电收尘带入系统热量"),
                VarDef("Qs,in", "窑头电收尘带入系统热量"),
                VarDef("qs,fh", "窑头电收尘带入系统灰量"),
                VarDef("t,rsc,out", "被换气使用风出口温度"),
                VarDef("V", "风量系数"), VarDef("C", "空气定压比热容")
            )),

        // ── 5.3 回转窑系统热效率 ──
        FormulaDef("系统热效率εe", "5.3", "\u03b5e",
            "qm*max(1667.4*CaO,2250*CINL)+qm*2218*VUEUT*1.66*\u03b5",
            "回转窑系统热效率", "kJ",
            listOf(
                VarDef("qm", "实际生产熟料量"), VarDef("max(...)", "取较大值"),
                VarDef("CaO", "熟料游离钙含量"), VarDef("CINL", "基准日煤量与基准日料量之比"),
                VarDef("C", "空气定压比热容"), VarDef("VUEUT", "燃料中扬发分"),
                VarDef("\u03b5", "平均损失率")
            )),

        // ── 6 冷却机热平衡与热效率 ──
        FormulaDef("冷却机收入热量(q,in)", "6", "q,in",
            "Q,cl+Q_,t,cl+Qr,rc+Q,f3+Q,f4",
            "冷却机系统收入热量", "kJ/kg,cl",
            listOf(
                VarDef("Q,cl", "窑头收入热量"), VarDef("Q_,t,cl", "熟料带入热量"),
                VarDef("Qr,rc", "高温风机带入热量"), VarDef("Q,f3", "篦上风机带入热量"),
                VarDef("Q,f4", "篦下风机带入热量"), VarDef("ttc.out", "已转入公式"),
                VarDef("qrc", "入窑回灰量")
            )),

        FormulaDef("冷却机支出热量(q,out)", "6", "q,out",
            "Q,l,out+Q,S,out+Q,r,out+Qem+Qd0+qr0+Qd,f3+Qf4,3+Q,AH",
            "冷却机系统支出热量", "kJ/kg,cl",
            listOf(
                VarDef("Q,l,out", "出口废气带出热量"), VarDef("Q,S,out", "热风出口带出热"),
                VarDef("Q,r,out", "高温风机带出热"), VarDef("Qem", "筛渣排出冷却机热量"),
                VarDef("Qd0", "熟料带走热量"), VarDef("qr0", "入窑收尘热"),
                VarDef("Qd,f3", "篦上风带走热"), VarDef("Qf4,3", "篦下风带走热"),
                VarDef("Q,AH", "排风机带出热量")
            )),

        FormulaDef("冷却风收入热(Q,f)", "6", "Q,f",
            "Q,f2+qSC-qSCSO*Qs,in/q,cl",
            "冷却风收入物料带入热量", "kJ/kg,cl",
            listOf(
                VarDef("Q,f2", "窑尾废气带入系统热量"), VarDef("qSC", "SC系数"),
                VarDef("qSCSO", "0.279mol/100000kJ"), VarDef("Qs,in", "窑头电收尘带入系统热量"),
                VarDef("q,cl", "熟料产量")
            )),

        FormulaDef("电除尘支出热(Q,el)", "6", "Q,el",
            "qr,el*28-(Q,l,out+Qs,out)",
            "进冷却机电除尘带出热量", "kJ/kg,cl",
            listOf(
                VarDef("qr,el", "进入电收尘器灰量"), VarDef("Q,l,out", "窑尾电收尘带出热量"),
                VarDef("Qs,out", "窑头电收尘带出热量")
            )),

        FormulaDef("冷却机出口废气量(q,l,out)", "6", "q,l,out",
            "(L4*V+L6*(\u0506f4-\u0506f4m))/Nst-qrc/(qm+qrc-q,sc)/273*(20+273)/Ql",
            "冷却机出口废气量", "Nm3/kg,cl",
            listOf(
                VarDef("L4", "篦下风摩擦阻力后风量"), VarDef("V", "风量系数"),
                VarDef("L6", "高温风机摩擦阻力后风量"), VarDef("\u0506f4", "篦下风机风压"),
                VarDef("\u0506f4m", "篦下风机总压损失"), VarDef("Nst", "标准状况下空气密度"),
                VarDef("qrc", "灰量"), VarDef("qm", "生产熟料量"),
                VarDef("q,sc", "公式2物料带入热量"), VarDef("Ql", "废气量系数")
            )),

        FormulaDef("冷却风量(q,f)", "6", "q,f",
            "(L3*V+L5*(\u0506f3-\u0506f3m))/Nst*10",
            "冷却风量", "Nm3/kg,cl",
            listOf(
                VarDef("L3", "篦上风机摩擦阻力后风量"), VarDef("L5", "高温风机摩擦阻力后风量"),
                VarDef("V", "风量系数"), VarDef("\u0506f3", "篦上风机风压"),
                VarDef("\u0506f3m", "篦上风机总压损失"), VarDef("Nst", "标准状况下空气密度")
            ))
    )

    /**
     * Initialize the GB/T 26281 category hierarchy and formulas in the database.
     * If formulas already exist, nothing is inserted.
     * Returns a map of formula name to formula ID.
     */
    suspend fun initialize(database: AppDatabase): Map<String, Long> {
        // The three DAOs all come from the same database passed in, so categories, formulas and
        // variables go to one store.
        val categoryDao = database.categoryDao()
        val formulaDao = database.formulaDao()
        val variableDao = database.formulaVariableDao()

        // Seeding happens only on an empty formula table. Any existing formula row, whatever its
        // origin, makes this call skip all inserts, category rows included.
        val existing = formulaDao.getAll()
        if (existing.isNotEmpty()) {
            // Entity ids are converted to Long so this early return has the same map type as a
            // fresh seed. If two rows share a name, associate keeps the later one.
            return existing.associate { it.name to it.id.toLong() }
        }

        // One timestamp taken up front, so every seeded formula gets the same createdAt and
        // updatedAt.
        val now = System.currentTimeMillis()
        // The root category has no parent given and sortOrder 1. The returned row id is narrowed
        // to Int because CategoryEntity.parentId and FormulaEntity.categoryId are filled from
        // these Int values.
        val rootId = categoryDao.insert(
            CategoryEntity(name = "GB/T 26281-2021 水泥回转窑热平衡", sortOrder = 1)
        ).toInt()

        // Category key ("root", section key or subsection key) -> category id
        val categoryIds = LinkedHashMap<String, Int>()
        // Formulas use section or subsection keys. None of the seeded formulaDefs names "root", so
        // no formula attaches directly to the root.
        categoryIds["root"] = rootId

        // Section key -> (section title, subsections as key to title)
        val sections: List<Pair<String, Pair<String, List<Pair<String, String>>>>> = listOf(
            "5.1" to ("5.1 物料平衡" to listOf("5.1.2" to "收入物料", "5.1.3" to "支出物料")),
            "5.2" to ("5.2 热平衡" to listOf("5.2.2" to "收入热量", "5.2.3" to "支出热量")),
            "5.3" to ("5.3 回转窑系统热效率" to emptyList()),
            "6" to ("6 冷却机热平衡与热效率" to emptyList()),
            "7" to ("7 水泥熟料烧成综合能耗" to emptyList()),
            "附录D" to ("附录D 熟料形成热理论计算" to emptyList())
        )

        // Sections are inserted before their children because each child needs its section's
        // generated id as parentId. sortOrder is index + 1, giving 1 to 6 in the listed order.
        sections.forEachIndexed { index, (key, section) ->
            val (title, children) = section
            // Every section, including "7" and "附录D", gets a category row even though no
            // formulaDefs entry points to it.
            val sectionId = categoryDao.insert(
                CategoryEntity(name = title, parentId = rootId, sortOrder = index + 1)
            ).toInt()
            // Section keys such as "5.3" and "6" are also formula category keys, so formulas with
            // those keys hang directly under the section.
            categoryIds[key] = sectionId

            // Child names are prefixed with their key, for example "5.1.2 收入物料", and numbered 1
            // and 2 within their section.
            children.forEachIndexed { childIndex, (childKey, childTitle) ->
                val childId = categoryDao.insert(
                    CategoryEntity(name = "$childKey $childTitle", parentId = sectionId, sortOrder = childIndex + 1)
                ).toInt()
                // Sections and subsections share one key map, so every key must be distinct across
                // both levels. A repeated key would overwrite the earlier id and send formulas to
                // the later category.
                categoryIds[childKey] = childId
            }
        }

        // Keyed by formula name in formulaDefs order. A repeated name would overwrite the earlier
        // entry, leaving fewer entries than formulaDefs and tripping the size check below.
        val formulaIds = LinkedHashMap<String, Long>()
        // Evaluation failures are collected, not thrown at once, so one exception can report every
        // failing formula.
        val errors = ArrayList<String>()

        // Each formula gets its row, then its variable rows, then its test evaluation, in that
        // order.
        for (def in formulaDefs) {
            // A categoryKey with no registered category skips the formula without inserting it.
            // This is not reported here; the size check after the loop catches it.
            val categoryId = categoryIds[def.categoryKey] ?: continue

            // The symbolDescription column is a one-line summary joined by spaces, with a full-width colon
            // between name and displayName. For example, "tAH,L：窑尾预热器排风温度(℃)" has a unit and
            // "q,SM：入窑生料" has none. The separate variable rows below hold the structured data.
            val formulaId = formulaDao.insert(
                FormulaEntity(
                    categoryId = categoryId,
                    name = def.name,
                    resultName = def.resultName,
                    expression = def.expression,
                    description = def.description,
                    symbolDescription = def.variables.joinToString(" ") {
                        "${it.name}：${it.displayName}" + (if (it.unit.isBlank()) "" else "(${it.unit})")
                    },
                    unit = def.unit,
                    createdAt = now,
                    updatedAt = now
                )
            ).toInt()
            // The Int row id is stored as Long to match the return type and the map buildPlans
            // expects.
            formulaIds[def.name] = formulaId.toLong()

            // Variable rows keep the listing order through a 1-based sortOrder. A missing default
            // stays null in defaultValue, while the test evaluation below substitutes 1.0.
            val variableEntities = def.variables.mapIndexed { index, variable ->
                FormulaVariableEntity(
                    formulaId = formulaId,
                    name = variable.name,
                    displayName = variable.displayName,
                    unit = variable.unit,
                    defaultValue = variable.defaultVal,
                    description = variable.description,
                    sortOrder = index + 1
                )
            }
            // Variables are inserted after the formula because each row needs formulaId. A formula
            // with an empty list, such as the constant "0" expression, inserts no variable rows.
            variableDao.insertAll(variableEntities)

            // Check that the expression evaluates with every variable set to its default, or 1.0
            try {
                // Each listed variable is bound to its defaultVal, or 1.0 when it has none (so
                // ε/(1-ε) does not divide by zero); this only checks that the expression parses and
                // evaluates. It proves nothing about real values. For example,
                // "kln,cl*(100-L1)/(100-LSM)" evaluates to 1*99/99 = 1.
                ExpressionEvaluator.evaluate(def.expression, def.variables.associate { it.name to (it.defaultVal ?: 1.0) })
            } catch (e: Exception) {
                // Uses a fixed text when the exception has no message, so each entry still names
                // the formula it belongs to.
                errors.add("${def.name}: ${e.message ?: "parse error"}")
            }
        }

        // Reaching this line means every formula was inserted. The exception joins one line per
        // failing formula after a header line.
        if (errors.isNotEmpty()) {
            throw IllegalStateException("GB/T 26281 seed formulas invalid:\n" + errors.joinToString("\n"))
        }
        // Counts formulas that got an id. A skipped categoryKey or a duplicate name makes the
        // count fall short of formulaDefs.size, and this throws with both counts, for example
        // 40/41.
        if (formulaIds.size != formulaDefs.size) {
            throw IllegalStateException("GB/T 26281 seed incomplete: ${formulaIds.size}/${formulaDefs.size} formulas")
        }
        // On a fresh seed the map holds exactly the formulaDefs names, each mapped to the id just
        // inserted.
        return formulaIds
    }

    /**
     * Returns a map of formula name to formula ID for all formulas in the database.
     */
    suspend fun buildFormulaIdMap(database: AppDatabase): Map<String, Long> {
        // Gives the same name to id mapping as the early return in initialize, without inserting
        // anything. This lets buildPlans run against an already seeded database; a repeated name
        // keeps the last row's id.
        return database.formulaDao().getAll().associate { it.name to it.id.toLong() }
    }

    /** 步骤说明（inputs 可含 @结果名 占位） */
    private data class PlanStepSpec(
        val formulaName: String,
        val resultKey: String,
        val inputs: Map<String, String> = emptyMap()
    )

    private data class PlanFinalSpec(
        val name: String,
        val expression: String,
        val unit: String = ""
    )

    /**
     * One plan with separate Chinese and English names. Step order matters: a placeholder can only
     * refer to steps listed earlier, because results are registered as steps are added.
     */
    private data class PlanSpec(
        val name: String,
        val nameEn: String,
        val steps: List<PlanStepSpec>,
        val finals: List<PlanFinalSpec>
    )
    /**
     * The built-in step plans by section: 5.1 material balance, 5.2 heat balance with the 5.3
     * efficiency, and the cooler of 6. Inputs not named here are left for the user to fill.
     */
    private val planSpecs: List<PlanSpec> = listOf(
        PlanSpec("5.1 物料平衡", "5.1 Material balance",
            listOf(
                PlanStepSpec("生料(MSM)", "msm"),
                PlanStepSpec("窑尾电收尘(q,in,l)", "qinl"),
                PlanStepSpec("窑头电收尘(q,in,s)", "qins"),
                PlanStepSpec("窑尾烟室(q,in,g)", "qing"),
                PlanStepSpec("角点油(q,lp)", "qlp"),
                PlanStepSpec("回收油(q,lp,recycle)", "qlpr", mapOf("q,lp" to "@qlp")),
                PlanStepSpec("冷却机尘(q,dust)", "qdust", mapOf("q,in,l" to "@qinl", "q,in,s" to "@qins",
                    "q,in,g" to "@qing", "MSM" to "@msm")),
                PlanStepSpec("收入料量(q,in)", "qin", mapOf("q,SM" to "@msm", "q,in,l" to "@qinl",
                    "q,in,s" to "@qins", "q,in,g" to "@qing", "q,lp" to "@qlp", "q,lp,recycle" to "@qlpr",
                    "q,dust" to "@qdust")),
                PlanStepSpec("窑尾电收尘(q,out,l)", "qoutl"),
                PlanStepSpec("窑头电收尘(q,out,s)", "qouts"),
                PlanStepSpec("熟料消耗量(MCL)", "mcl"),
                PlanStepSpec("支出料量(q,out)", "qout", mapOf("MCL" to "@mcl", "q,out,l" to "@qoutl",
                    "q,out,s" to "@qouts", "q,in,g" to "@qing", "q,lp" to "@qlp", "q,lp,recycle" to "@qlpr",
                    "q,dust" to "@qdust"))
            ),
            listOf(
                PlanFinalSpec("收入料量", "@qin", "kg/kg,cl"),
                PlanFinalSpec("支出料量", "@qout", "kg/kg,cl"),
                PlanFinalSpec("收支差", "@qin-@qout", "kg/kg,cl")
            )),
        PlanSpec("5.2 热平衡与 5.3 热效率", "5.2 Heat balance and 5.3 efficiency",
            listOf(
                PlanStepSpec("窑尾收尘热量(Q,l)", "ql"),
                PlanStepSpec("窑头收尘热量(Q,s)", "qs"),
                PlanStepSpec("CO2含量(qCO2)", "qco2"),
                PlanStepSpec("用热转化系数\u03b3a", "gamma", mapOf("qCO2" to "@qco2", "Qs,out" to "@ql",
                    "Qs,in" to "@qs")),
                PlanStepSpec("钙化分解热(Qd,g)", "qdg", mapOf("\u03b3a" to "@gamma")),
                PlanStepSpec("CO2带入热(QCO2)", "qco2in"),
                PlanStepSpec("收入热量(q,in)", "qin", mapOf("Q,l" to "@ql", "Q,s" to "@qs", "Qd,g" to "@qdg",
                    "QCO2" to "@qco2in")),
                PlanStepSpec("熟料带出热量(Q,cl)", "qcl"),
                PlanStepSpec("窑尾电收尘带出热量(Q,l,out)", "qlout"),
                PlanStepSpec("窑头电收尘带出热量(Q,s,out)", "qsout"),
                PlanStepSpec("废气带出热量(QCO2)", "qco2out"),
                PlanStepSpec("煤带出热量(Qsc0,out)", "qsc0"),
                PlanStepSpec("蒸发水热量(qsc0,fh)", "qfh"),
                PlanStepSpec("支出热量公式10(Qsch,out)", "qsch"),
                PlanStepSpec("熟料煅烧用热(Qsd,out)", "qsd"),
                PlanStepSpec("煤粉干燥用热(Qsf,out)", "qsf"),
                PlanStepSpec("贮灰箱带出热量(Qsr,out)", "qsr", mapOf("Qs,out" to "@ql", "Qs,in" to "@qs")),
                PlanStepSpec("支出热量(q,out)", "qout", mapOf("Q,cl" to "@qcl", "Q,l,out" to "@qlout",
                    "Q,s,out" to "@qsout", "QCO2" to "@qco2out", "Qsc0,out" to "@qsc0", "qsc0,fh" to "@qfh",
                    "Qsch,out" to "@qsch", "Qsd,out" to "@qsd", "Qsf,out" to "@qsf", "Qsr,out" to "@qsr")),
                PlanStepSpec("系统热效率\u03b5e", "effe")
            ),
            listOf(
                PlanFinalSpec("收入热量", "@qin", "kJ/kg,cl"),
                PlanFinalSpec("支出热量", "@qout", "kJ/kg,cl"),
                PlanFinalSpec("收支差", "@qin-@qout", "kJ/kg,cl"),
                PlanFinalSpec("系统热效率", "@effe", "kJ")
            )),
        PlanSpec("6 冷却机热平衡", "6 Cooler heat balance",
            listOf(
                PlanStepSpec("冷却机收入热量(q,in)", "qin"),
                PlanStepSpec("冷却机支出热量(q,out)", "qout"),
                PlanStepSpec("冷却风收入热(Q,f)", "qf"),
                PlanStepSpec("电除尘支出热(Q,el)", "qel"),
                PlanStepSpec("冷却机出口废气量(q,l,out)", "qlout"),
                PlanStepSpec("冷却风量(q,f)", "airf")
            ),
            listOf(
                PlanFinalSpec("收入热量", "@qin", "kJ/kg,cl"),
                PlanFinalSpec("支出热量", "@qout", "kJ/kg,cl"),
                PlanFinalSpec("收支差", "@qin-@qout", "kJ/kg,cl"),
                PlanFinalSpec("出口废气量", "@qlout", "Nm3/kg,cl"),
                PlanFinalSpec("冷却风量", "@airf", "Nm3/kg,cl")
            ))
    )

    // ── Build plan data ─────────────────────────────────────────────────

    fun buildPlans(idByName: Map<String, Long>): List<StepCalcPlan> {
        // Plans whose steps all fail to match a formula name are left out, so the list can be
        // shorter than planSpecs.
        val plans = mutableListOf<StepCalcPlan>()
        // Plan ids count up from this base in planSpecs order. The id is taken before buildPlan
        // runs, so a skipped plan still uses up its id. The three plans therefore keep ids ending
        // 00, 01 and 02.
        var planId = 2628100000L
        for (spec in planSpecs) {
            val p = buildPlan(spec, idByName, planId++)
            if (p != null) plans.add(p)
        }
        // The list keeps planSpecs order minus any plans that returned null.
        return plans
    }

    /** 构建单个方案：`@结果名` 在 inputs / 末项表达式中替换为前步符号；无可用步骤时返回 null */
    private fun buildPlan(
        spec: PlanSpec,
        idByName: Map<String, Long>,
        planId: Long
    ): StepCalcPlan? {
        // Steps of the built plan, in spec order, holding only those whose formula name was found.
        val steps = mutableListOf<StepFormulaRef>()
        // Maps each step's resultKey to the symbol it received, and is filled as steps are added.
        // In the 5.1 plan with all formulas present, msm→a, qinl→b, and so on up to qout→l.
        val resultToSymbol = mutableMapOf<String, String>()
        for (stepSpec in spec.steps) {
            // A step whose formula name is not in the map is skipped. Its resultKey is never
            // registered, so later inputs referring to it resolve to an empty value and finals
            // referring to it are dropped.
            val fId = idByName[stepSpec.formulaName] ?: continue
            // The symbol comes from the count of steps already kept, not the spec position. If the
            // first spec step is skipped, the second one becomes "a", so symbols never have gaps.
            val symbol = symbolForIndex(steps.size)
            // Input values resolve against earlier steps only. A value whose placeholder cannot be
            // resolved becomes "", and the step is still added with that input.
            val resolvedInputs = stepSpec.inputs.mapValues { (_, expr) ->
                resolvePlaceholders(expr, resultToSymbol) ?: ""
            }
            // The formula id travels as Int here, narrowed from the Long map value.
            steps.add(
                StepFormulaRef(
                    symbol = symbol,
                    formulaId = fId.toInt(),
                    formulaName = stepSpec.formulaName,
                    values = resolvedInputs
                )
            )
            // Registered only after the step's own inputs are resolved, so a step cannot refer to
            // itself. A resultKey repeated within one plan would point to the later step from then
            // on.
            resultToSymbol[stepSpec.resultKey] = symbol
        }
        // A plan with no matched formulas yields null, and buildPlans drops it.
        if (steps.isEmpty()) return null
        // The three lists are filled together, so index n in each describes the same final row.
        val finalExprs = mutableListOf<String>()
        val finalNames = mutableListOf<String>()
        val finalUnits = mutableListOf<String>()
        for (fin in spec.finals) {
            // A final with any unresolved placeholder is left out of all three lists at once,
            // keeping them aligned.
            val resolved = resolvePlaceholders(fin.expression, resultToSymbol) ?: continue
            finalExprs.add(resolved)
            finalNames.add(fin.name)
            finalUnits.add(fin.unit)
        }
        // Built-in plans are marked builtin = true, and nameEn is passed along with the Chinese
        // name.
        return StepCalcPlan(planId, spec.name, steps, finalExprs, finalNames, finalUnits, spec.nameEn, builtin = true)
    }

    /** 将表达式中的 @键名 替换为实际符号名；未知键返回 null */
    private fun resolvePlaceholders(expr: String, resultToSymbol: Map<String, String>): String? {
        // A string with no '@' comes back unchanged, so literal inputs pass through as written.
        if ('@' !in expr) return expr
        // Scans left to right, copying ordinary characters and replacing each @key with its
        // symbol.
        val out = StringBuilder()
        var i = 0
        while (i < expr.length) {
            if (expr[i] != '@') {
                out.append(expr[i])
                i++
                continue
            }
            // The key starts right after '@'.
            val start = i + 1
            var j = start
            // The key is the longest run of letters, digits and '_' after '@'. So "@qinl" reads as
            // qinl, not qin followed by "l". In "@qin-@qout", the '-' ends the first key.
            // isLetterOrDigit also accepts non-Latin letters.
            while (j < expr.length && (expr[j].isLetterOrDigit() || expr[j] == '_')) j++
            val key = expr.substring(start, j)
            // An unknown key makes the whole expression null, not just that part. An '@' followed
            // directly by a non-key character gives an empty key, which is unknown unless "" was
            // registered.
            val sym = resultToSymbol[key] ?: return null
            out.append(sym)
            // Scanning resumes after the key, so the character that ended it is copied on the next
            // pass. With qin→h and qout→l, "@qin-@qout" becomes "h-l".
            i = j
        }
        // Returns the rewritten expression once every placeholder has resolved.
        return out.toString()
    }

    /**
     * Indexes 0 to 25 map to "a" to "z" by Char arithmetic, so 2 gives "c". From 26 on, the name
     * is "f" followed by the index, for example "f26".
     */
    internal fun symbolForIndex(idx: Int): String =
        if (idx < 26) 'a'.plus(idx).toString() else "f$idx"
}
