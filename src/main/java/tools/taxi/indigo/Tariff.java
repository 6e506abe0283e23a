/*
 * Builds a tariff from a source string of named parameters read with AppUtils.getParam. It looks
 * up the pay-group title in AppUtils.database and precomputes display text for extra charges, the
 * price multiplier and the cost estimate. Amounts in the source are divided by 100 and shown with
 * "р.". Numbers that fail to parse print a stack trace and leave their defaults.
 */
package tools.taxi.indigo;

import java.util.Locale;

/**
 * Tariff parsed from {@link #source}
 */
public class Tariff {

    public int sortOrder = -1;

    private String source = "";
    private String payGroupTitle = "";
    private String id = "";
    private String checks = "";
    private String ratingBar = "";
    private String ratingFillBar = "";

    private String color = "";

    private String costAddText = "";
    private String tariffText = "";
    private long preCalc = 0;
    private long softCost = 0;

    public int position = -1;

    public boolean isBlue()	{
        return color.equalsIgnoreCase("blue");
    }
    public boolean isGreen()	{
        return color.equalsIgnoreCase("green");
    }
    public boolean isOrange()	{
        return color.equalsIgnoreCase("orange");
    }
    public boolean isPurple()	{
        return color.equalsIgnoreCase("purple");
    }
    public boolean isRed()	{
        return color.equalsIgnoreCase("red");
    }
    public boolean isYellow()	{
        return color.equalsIgnoreCase("yellow");
    }

    public String getChecks() {	return checks;	}

    public String getId() {	return id; }

    public String getPayGroupTitle() {	return payGroupTitle; }

    /**
     * A minimum price from preCalc wins over an estimate from softCost, and values up to 99 count
     * as unset. For example, preCalc 25050 gives "не менее 250р.", while preCalc 0 with softCost
     * 18000 gives "около 180р.".
     */
    public String getCostText() { return (preCalc > 99) ? ("не менее " + preCalc / 100 + "р.") :
            (softCost > 99) ? "около " + softCost / 100 + "р." : ""; }

    public String getRatingBar() {	return ratingBar; }

    public String getRatingFillBar() {	return ratingFillBar; }

    public String getCostAddText() { return costAddText; }

    public String getTariffText() { return tariffText; }

    /** Whether checks are set **/
    public boolean hasChecks()	{
        return !checks.equals("");
    }
    /** Whether an id is set **/
    public boolean hasId()	{
        return !id.equals("");
    }


    /**
     * return source string
     */
    @Override
    public String toString() {
        return source;
    }

    /** Parse data from string
     * Use {@link AppUtils#database} to get PayGroup name
     */
    public Tariff(String source) {
        this.source = source;
        // The database is attached to the globals before payGroupTitle is queried.
        AppUtils.database.attach(AppUtils.globals.get());

        String tariffLocation = AppUtils.getParam(source, "firstlocationpayid");
        // An empty firstlocationpayid is passed to the lookup as the string "null".
        if ("".equals(tariffLocation))
            tariffLocation = "null";
        this.payGroupTitle = AppUtils.database.payGroupTitle(AppUtils.getParam(source, "payGroup"), tariffLocation);

        this.id = AppUtils.getParam(source, "id");
        this.checks = AppUtils.getParam(source, "chks");
        this.color = AppUtils.getParam(source, "colored");
        this.ratingBar = AppUtils.getParam(source, "ratingBar");
        this.ratingFillBar = AppUtils.getParam(source, "ratingFillBar");

        this.position = -1;

        long costAddMinimal = 0;
        String costAddMinimalText = AppUtils.getParam(source, "costaddminimal");
        costAddText = "";
        // The values "" and "0" skip parsing. Other text is divided by 100 with integer division,
        // so "5000" gives 50 and "150" gives 1.
        if (!"".equals(costAddMinimalText) && !"0".equals(costAddMinimalText))
            try {
                costAddMinimal = Long.valueOf(costAddMinimalText) / 100;
            } catch (Exception ex){
                ex.printStackTrace();
            }
        long costAdd = 0;
        // costAddText briefly holds the raw parameter and is replaced by the display text below.
        costAddText = AppUtils.getParam(source, "costadd");
        if (!"".equals(costAddText) && !"0".equals(costAddText))
            try {
                costAdd = Long.valueOf(costAddText) / 100;
            } catch (Exception ex){
                ex.printStackTrace();
            }

        // For example, costadd "15000" and costaddminimal "5000" give " +200р.", and a zero sum
        // gives "".
        costAddText =  (costAdd + costAddMinimal >0 )?( " +" + (costAdd + costAddMinimal) + "р."):"" ;

        tariffText = AppUtils.getParam(source, "tariffPower");
        if ("".equals(tariffText) || "0".equals(tariffText)) {
            tariffText = "";
        } else {
            try {
                float tariffPower = Float.valueOf(tariffText);
                // Multipliers up to 1.001 show nothing. Otherwise one decimal is shown and commas
                // become dots, so 1.5 reads "1.5" whether the locale writes 1.5 or 1,5.
                if (tariffPower > 1.001) {
                    tariffText = " х" + String.format(Locale.getDefault(), "%1$,.1f", tariffPower).replace(",",".");
                } else
                    tariffText = "";
            } catch (Exception ex){
                ex.printStackTrace();
                tariffText = "";
            }
        }

        try {
            // A missing parameter reads as "", which Long.valueOf rejects, so preCalc stays 0;
            // softCost below works the same way.
            preCalc = Long.valueOf( AppUtils.getParam(source, "preCalc"));
        } catch (Exception ex){
            ex.printStackTrace();
        }

        try {
            softCost = Long.valueOf( AppUtils.getParam(source, "softCost"));
        } catch (Exception ex){
            ex.printStackTrace();
        }


    }

    /**
     * Leaves every field at its default: empty text, zero costs and no pay-group lookup.
     */
    public Tariff(){

    }
}
