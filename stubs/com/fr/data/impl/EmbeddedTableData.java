// Stand-in for the host platform: a data set held in memory (named, typed columns and rows of values).
package com.fr.data.impl;

import com.fr.base.TableData;
import com.fr.data.AbstractDataModel;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.script.Calculator;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

import java.util.ArrayList;
import java.util.List;

public class EmbeddedTableData implements TableData, XMLable, java.io.Serializable {

    private List<String> columnNames = new ArrayList<String>();
    private List<Class<?>> columnClasses = new ArrayList<Class<?>>();
    private List<List<?>> rows = new ArrayList<List<?>>();

    public EmbeddedTableData() {
    }

    public void addColumn(String name, Class<?> clazz) {
        columnNames.add(name);
        columnClasses.add(clazz);
    }

    public void addRow(List<?> row) {
        rows.add(row);
    }

    /**
     * A copy of the columns and of at most maxRows rows of the table data.
     */
    public static EmbeddedTableData embedify(TableData tableData, Calculator calculator, int maxRows) throws Exception {
        EmbeddedTableData embedded = new EmbeddedTableData();
        DataModel model = tableData.createDataModel(calculator);
        try {
            int columnCount = model.getColumnCount();
            for (int c = 0; c < columnCount; c++) {
                embedded.addColumn(model.getColumnName(c), Object.class);
            }
            for (int r = 0; r < maxRows && model.hasRow(r); r++) {
                List<Object> row = new ArrayList<Object>();
                for (int c = 0; c < columnCount; c++) {
                    row.add(model.getValueAt(r, c));
                }
                embedded.addRow(row);
            }
        } finally {
            model.release();
        }
        return embedded;
    }

    public DataModel createDataModel(Calculator calculator) {
        return new AbstractDataModel() {
            public int getColumnCount() {
                return columnNames.size();
            }

            public String getColumnName(int col) {
                return columnNames.get(col);
            }

            public int getRowCount() {
                return rows.size();
            }

            public Object getValueAt(int row, int col) throws TableDataException {
                List<?> values = rows.get(row);
                // a short row has no value in its last columns
                return col < values.size() ? values.get(col) : null;
            }
        };
    }

    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG("EmbeddedTableData");
        for (int i = 0; i < columnNames.size(); i++) {
            writer.startTAG("Column").attr("name", columnNames.get(i)).attr("class", columnClasses.get(i).getName()).end();
        }
        for (List<?> row : rows) {
            writer.startTAG("Row");
            for (Object value : row) {
                writer.startTAG("V").attr("v", value == null ? null : value.toString()).end();
            }
            writer.end();
        }
        writer.end();
    }

    /**
     * Reads what writeXML wrote: the columns, and each row's values as their text.
     */
    public void readXML(XMLableReader reader) {
        if (reader.isChildNode() && "Column".equals(reader.getTagName())) {
            addColumn(reader.getAttrAsString("name", null), String.class);
        } else if (reader.isChildNode() && "Row".equals(reader.getTagName())) {
            final List<String> row = new ArrayList<String>();
            reader.readXMLObject(new XMLReadable() {
                public void readXML(XMLableReader reader) {
                    if (reader.isChildNode() && "V".equals(reader.getTagName())) {
                        row.add(reader.getAttrAsString("v", null));
                    }
                }
            });
            addRow(row);
        }
    }
}
