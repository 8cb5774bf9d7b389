/*
 * Base for named targets and dimensions. It parses a name, a hyperlink expression made of blocks
 * and a useHyberLink flag from JSON. A link is built only when an expression was parsed and the
 * flag is true. The link joins the blocks in order, with each target block replaced by the
 * URL-encoded cell value. Equality and hash code cover all three fields.
 */
package com.fr.bi.report.data;

import com.fr.bi.report.data.target.cal.BIFormulaCalculateTarget;
import com.fr.js.NameJavaScriptGroup;
import com.fr.js.WebHyperlink;
import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.stable.ParameterProvider;

import java.net.URLEncoder;
import java.util.Arrays;

public abstract class BITargetAndDimension implements BINameTargetAndDimension {
    private String name;
    // 超链接表达式
    private BIFormulaCalculateTarget.Block[] hyberLinkExpression;

    private boolean useHyberLink = false;

    @Override
    public void parseJSON(JSONObject json, long bi_version) throws Exception {
        if (json.has("name")){
            this.name = json.getString("name");
        }

        if(json.has("hyberlink")){
            JSONArray jhb = json.getJSONArray("hyberlink");
            int count = jhb.length();
            // A zero-length array is still non-null, so with useHyberLink true a link with an
            // empty address is produced.
            hyberLinkExpression = new BIFormulaCalculateTarget.Block[count];
            for(int i = 0; i < count; i++){
                hyberLinkExpression[i] = new BIFormulaCalculateTarget.Block();
                hyberLinkExpression[i].parseJSON(jhb.getJSONObject(i));
            }
        }

        if(json.has("useHyberLink")){
            useHyberLink = json.getBoolean("useHyberLink");
        }
    }

    private String getHyberLink(Object value) {
        StringBuffer sb = new StringBuffer();
        if(hyberLinkExpression!= null){
            for (int i = 0; i < hyberLinkExpression.length; i++) {
                BIFormulaCalculateTarget.Block block = hyberLinkExpression[i];
                // Target blocks take the cell value and literal blocks their own text, e.g.
                // literal "q=" then a target with value "a b" gives "q=a+b"; the one-argument
                // encode uses the platform default charset.
                sb.append(block.isTarget()?URLEncoder.encode(value.toString()):block.getValue());
            }
        }
        return sb.toString();
    }

    @Override
    public NameJavaScriptGroup createHyberLinkNameJavaScriptGroup(Object value) {
        // A null value returns null here, so getHyberLink never calls toString on null.
        if(hyberLinkExpression != null && useHyberLink && value != null){
            WebHyperlink webHyperlink = new WebHyperlink(getHyberLink(value));
            // The link carries an empty parameter list, and extended parameters are turned off.
            webHyperlink.setParameters(new ParameterProvider[0]);
            webHyperlink.setExtendParameters(false);
            return new NameJavaScriptGroup(webHyperlink);
        }
        return null;
    }

    @Override
    public boolean useHyberLink(){
        return hyberLinkExpression != null && useHyberLink;
    }

    @Override
    public String getName() {
        return name;
    }
    protected void setName(String name){
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BITargetAndDimension)) return false;

        BITargetAndDimension that = (BITargetAndDimension) o;

        if (useHyberLink != that.useHyberLink) return false;
        // Compares expressions element by element using Block.equals; a null array equals only
        // another null array.
        if (!Arrays.equals(hyberLinkExpression, that.hyberLinkExpression))
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        // Uses the same three fields as equals, so equal objects get equal hash codes.
        result = 31 * result + (hyberLinkExpression != null ? Arrays.hashCode(hyberLinkExpression) : 0);
        result = 31 * result + (useHyberLink ? 1 : 0);
        return result;
    }
}
