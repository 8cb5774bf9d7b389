package com.fr.bi.cluster.socket;

import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 集群中一个socket命令：按命令号分发，读取参数后把结果写回
 */
public interface SocketAction {

    byte getCMD();

    /**
     * Writes exactly one reply object to out, the null object when there is nothing to answer.
     */
    void actionCMD(ObjectOutputStream out, Serializable[] args);
}
