/*
 * Checks whether an expression, sent as a JSON array of entries, parses with FRParser, and prints
 * "valid" or "invalid". The entries are joined in order into one string before parsing.
 */
package com.fr.bi.web.action3;

import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.parser.FRLexer;
import com.fr.parser.FRParser;
import com.fr.web.utils.WebUtils;

import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExpressionValidationAction extends BaseDesignAction {
    @Override
    public void actionCMD(HttpServletRequest req, HttpServletResponse res,
                          String sessionIDInfo) throws Exception {
        String json = WebUtils.getHTTPRequestParameter(req, "expression");
        JSONArray expression = new JSONArray(json);
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i<expression.length(); i++){
            JSONObject entry = expression.getJSONObject(i);
            // A block entry becomes the literal 1 padded with spaces, so the parser sees a plain
            // operand in its place; other entries add their value text unchanged.
            if(entry.getBoolean("isBlock")==true){
                buffer.append(" 1 ");
            }else{
                buffer.append(entry.getString("value"));
            }
        }
        StringReader reader = new StringReader(buffer.toString());
        FRLexer lexer = new FRLexer(reader);
        FRParser parser = new FRParser(lexer);

        try {
            parser.parse();

            WebUtils.printAsString(res, "valid");
        } catch (Exception e) {
            WebUtils.printAsString(res, "invalid");
        }

    }


    @Override
    public String getCMD() {
        return "check_validation_of_expression";
    }
}
