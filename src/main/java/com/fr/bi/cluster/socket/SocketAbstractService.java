package com.fr.bi.cluster.socket;

import com.fr.base.FRContext;
import com.fr.bi.cluster.BIClusterManager;
import com.fr.bi.cluster.utils.BIClusterUtils;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 集群socket服务：监听一个地址，每个连接读取一个请求（服务号、命令号、参数），交给对应的命令处理。
 * The command map is static and shared by every service, so the command numbers of all services
 * must differ.
 */
public abstract class SocketAbstractService {

    protected static Map<Byte, SocketAction> actions = new ConcurrentHashMap<Byte, SocketAction>();

    public abstract byte actionOP();

    /**
     * Binds a server socket to the address "host:port" and serves each connection on its own
     * thread. Closing the returned socket stops the listener.
     */
    public ServerSocket listen(String address) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.bind(BIClusterUtils.toSocketAddress(address));
        Thread listener = new Thread("BI cluster listener " + address) {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        new Thread() {
                            @Override
                            public void run() {
                                process(socket);
                            }
                        }.start();
                    } catch (IOException e) {
                        if (!server.isClosed()) {
                            FRContext.getLogger().error(e.getMessage(), e);
                        }
                    }
                }
            }
        };
        listener.setDaemon(true);
        listener.start();
        return server;
    }

    /**
     * Reads the service byte, the command byte and the argument array, then lets the command write
     * its reply. A request for another service or an unknown command gets a null reply; a peer that
     * is no node of the cluster setting gets no reply.
     */
    public void process(Socket socket) {
        try {
            if (!isClusterNode(socket.getInetAddress())) {
                throw new IOException(socket.getInetAddress() + " is not a node of the cluster setting");
            }
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream()) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isRequestClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "not a class of a cluster request");
                    }
                    return super.resolveClass(desc);
                }
            };
            byte op = in.readByte();
            byte cmd = in.readByte();
            Serializable[] args = (Serializable[]) in.readObject();
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            SocketAction action = actions.get(cmd);
            if (op == actionOP() && action != null) {
                action.actionCMD(out, args);
            } else {
                BIClusterUtils.writeNull(out);
            }
            out.flush();
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage(), e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                FRContext.getLogger().error(e.getMessage(), e);
            }
        }
    }

    /**
     * A request carries only the JDK's value types (java.lang, java.util, java.math, java.sql), the
     * module's and the host's com.fr classes, and arrays of these, of Serializable or of primitives.
     */
    private static boolean isRequestClass(String name) {
        if (name.matches("\\[+[ZBCSIJFD]")) {
            return true;
        }
        String type = name.replaceFirst("^\\[+L", "").replace(";", "");
        String pkg = type.substring(0, Math.max(type.lastIndexOf('.'), 0));
        return type.startsWith("com.fr.") || type.equals("java.io.Serializable")
                || Arrays.asList("java.lang", "java.util", "java.math", "java.sql").contains(pkg);
    }

    /**
     * Whether the peer is on the host of the master or of a slave of the cluster setting; slaves
     * also read tables from one another, so every node answers all of these.
     */
    private static boolean isClusterNode(InetAddress peer) {
        BIClusterManager cluster = BIClusterManager.getInstance();
        boolean node = cluster.getMaster() != null && peer.equals(BIClusterUtils.toSocketAddress(cluster.getMaster()).getAddress());
        for (Iterator<String> it = cluster.slaveListIterator(); !node && it.hasNext(); ) {
            node = peer.equals(BIClusterUtils.toSocketAddress(it.next()).getAddress());
        }
        return node;
    }
}
