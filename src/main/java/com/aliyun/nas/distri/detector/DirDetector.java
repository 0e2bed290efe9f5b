package com.aliyun.nas.distri.detector;

import com.aliyun.nas.ConfigCenter;
import com.aliyun.nas.distri.task.TransferTask;

import java.util.List;

/**
 * 每一个任务根目录的探测器
 */
public interface DirDetector {

    // 从全局配置中初始化
    public void initFrom(ConfigCenter configCenter);

    // 用于探测即将传输的目录, return null if nothing to transfer, 耗时应该较低
    public String detectNextTransferDir();

    // 获得用于校验的目录, detectNextTransferDir的效果必定传递, model用于提供一定的校验策略
    public String getVerifyDir(String srcAbsDir);

    // 获得目的地
    public List<String> getDstDirs(String srcAbsPath);

    // 机器端返回 生成完毕
    public boolean machineDataDone(String srcAbsPath);

    // 每一轮的扫描后的action, 如更新日志等
    public void actionAfterEachRound(String srcAbsPath);

    // 当整个文件复制完之后的所需要做的action
    public void actionAfterAllDone(String srcAbsPath);

    // 是否是一次性传输
    public boolean isOneTimeTransfer();

    // 设置目的地
    public void setDst(TransferTask task);
}
