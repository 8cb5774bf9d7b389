/*
 * Writes Excel workbooks with POI and stores them as attachments. It then runs the configure and
 * dezi services as a logged-in user to check four things: an import stores a file for the table,
 * the file's rows show as HTML, its fields are listed with types, and delete removes both the file
 * and its view. A second case leaves a blank row between data rows and checks that the header row
 * still names the fields.
 */
package com.fr.bi.web.action2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fr.bi.io.BIImportExcelForTable;
import com.fr.bi.web.WebRequests;
import com.fr.bi.web.action3.BIDeziService;
import com.fr.cache.Attachment;
import com.fr.cache.AttachmentSource;
import com.fr.json.JSONObject;
import com.fr.stable.fun.Service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;

import javax.servlet.http.HttpSession;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelViewTest {

    private static final String TABLE = "{\"connection_name\":\"db\",\"table_name\":\"sales\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The service's own actionOP is passed as the op, so one helper calls either service.
     */
    private static String call(Service service, HttpSession session, String... nameValues) throws Exception {
        StringWriter out = new StringWriter();
        service.process(WebRequests.request(session, nameValues), WebRequests.response(out), service.actionOP(), null);
        return out.toString();
    }

    /**
     * A sheet whose first row names the fields city and amount.
     */
    private static Sheet cityAndAmount(HSSFWorkbook book) {
        Sheet sheet = book.createSheet();
        Row row = sheet.createRow(0);
        row.createCell(0).setCellValue("city");
        row.createCell(1).setCellValue("amount");
        return sheet;
    }

    /**
     * Serialises the workbook as .xls bytes and stores them under the id with file name Sales.xls,
     * so import_excel_file can fetch them by id.
     */
    private static void attach(String id, HSSFWorkbook book) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        book.write(bytes);
        AttachmentSource.putAttachment(id, new Attachment(id, "xls", "Sales.xls", bytes.toByteArray()));
    }

    @Test
    public void importedExcelIsShownAsTheTableViewUntilDeleted() throws Exception {
        WebRequests.useEnv(folder.getRoot());
        HSSFWorkbook book = new HSSFWorkbook();
        Sheet sheet = cityAndAmount(book);
        Row row = sheet.createRow(1);
        row.createCell(0).setCellValue("Hangzhou");
        row.createCell(1).setCellValue(12.5);
        attach("x1", book);

        HttpSession anna = WebRequests.login("anna");
        Service configure = new BIConfigureService();
        Service dezi = new BIDeziService();
        // Imports attachment x1 as the file behind TABLE.
        call(configure, anna, "cmd", "import_excel_file", "id", "x1", "table", TABLE);
        File file = new BIImportExcelForTable(new JSONObject(TABLE)).getFile();
        // The stored file is named after the table, sales.xls, not after the attachment's
        // Sales.xls.
        assertEquals("sales.xls", file.getName());
        assertTrue(call(dezi, anna, "cmd", "get_html_from_excel", "table", TABLE).contains("Hangzhou"));

        JSONObject value = new JSONObject(call(configure, anna, "cmd", "get_excel_data_value", "full_file_name", file.getPath()));
        assertTrue(value.getString("html").contains("Hangzhou"));
        // The second field, amount, whose only value is the number 12.5, comes back with
        // field_type 0.
        assertEquals("{\"field_name\":\"amount\",\"field_type\":0}", value.getJSONArray("fields").getJSONObject(1).toString());

        call(configure, anna, "cmd", "delete_excel_file", "table", TABLE);
        assertFalse(file.exists());
        // After deletion the table's HTML no longer contains the imported row.
        assertFalse(call(dezi, anna, "cmd", "get_html_from_excel", "table", TABLE).contains("Hangzhou"));
    }

    @Test
    public void excelWithABlankRowKeepsItsFields() throws Exception {
        WebRequests.useEnv(folder.getRoot());
        HSSFWorkbook book = new HSSFWorkbook();
        Sheet sheet = cityAndAmount(book);
        // Only city is filled in this row; its amount cell is never created.
        sheet.createRow(1).createCell(0).setCellValue("Hangzhou");
        // row 2 left blank
        sheet.createRow(3).createCell(0).setCellValue("Ningbo");
        attach("x2", book);

        HttpSession anna = WebRequests.login("anna");
        Service configure = new BIConfigureService();
        call(configure, anna, "cmd", "import_excel_file", "id", "x2", "table", TABLE);
        File file = new BIImportExcelForTable(new JSONObject(TABLE)).getFile();
        JSONObject value = new JSONObject(call(configure, anna, "cmd", "get_excel_data_value", "full_file_name", file.getPath()));
        // The field names still come from the header row despite the gap and the missing amount
        // cells.
        assertEquals("city", value.getJSONArray("fields").getJSONObject(0).getString("field_name"));
        assertEquals("amount", value.getJSONArray("fields").getJSONObject(1).getString("field_name"));
    }
}
