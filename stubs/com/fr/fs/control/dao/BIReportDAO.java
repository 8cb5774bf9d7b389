// Stand-in for the host platform: a store of BI report nodes, serialized to a file in <env>/resources.
package com.fr.fs.control.dao;

import com.fr.base.FRContext;
import com.fr.bi.fs.BIReportNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class BIReportDAO {

    /**
     * Every store; all of them share one lock and one sequence of ids.
     */
    private static final List<BIReportDAO> STORES = new ArrayList<BIReportDAO>();
    private final String fileName;
    private String loadedPath;
    private LinkedHashMap<Long, BIReportNode> nodes;

    public BIReportDAO(String fileName) {
        this.fileName = fileName;
        synchronized (STORES) {
            STORES.add(this);
        }
    }

    public BIReportNode findByID(long id) {
        synchronized (STORES) {
            return nodes().get(id);
        }
    }

    public List<BIReportNode> listAll() {
        synchronized (STORES) {
            return new ArrayList<BIReportNode>(nodes().values());
        }
    }

    /**
     * A new node (id not above 0) gets the next id free in every store.
     */
    public void saveOrUpdate(BIReportNode node) {
        synchronized (STORES) {
            if (node.getId() <= 0) {
                long max = 0;
                for (BIReportDAO store : STORES) {
                    for (Long id : store.nodes().keySet()) {
                        max = Math.max(max, id);
                    }
                }
                node.setId(max + 1);
            }
            nodes().put(node.getId(), node);
            write(fileName, nodes);
        }
    }

    public void deleteByID(long id) {
        synchronized (STORES) {
            if (nodes().remove(id) != null) {
                write(fileName, nodes);
            }
        }
    }

    private LinkedHashMap<Long, BIReportNode> nodes() {
        if (!file(fileName).getPath().equals(loadedPath)) {
            nodes = (LinkedHashMap<Long, BIReportNode>) read(fileName, new LinkedHashMap<Long, BIReportNode>());
            loadedPath = file(fileName).getPath();
        }
        return nodes;
    }

    static File file(String fileName) {
        return new File(FRContext.getCurrentEnv().getPath(), "resources" + File.separator + fileName);
    }

    static Object read(String fileName, Object empty) {
        File file = file(fileName);
        if (!file.exists()) {
            return empty;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void write(String fileName, Object data) {
        File file = file(fileName);
        file.getParentFile().mkdirs();
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
