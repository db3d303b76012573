package com.cocos.game;

/**
 * 内核句柄
 */
public interface CocosGameCoreHandle {
    /**
     * 获取当前内核的根路径
     *
     * @return 根路径
     */
    String getCoreRootPath();

    /**
     * 获取当前内核补丁资源目录
     *
     * @return 补丁资源目录
     */
    String getCoreAssetsPath();

    /**
     * 获取当前内核版本号
     *
     * @return 版本号
     */
    String getCoreVersion();

    /**
     * 获取当前内核描述
     *
     * @return 内核描述
     */
    String getCoreDesc();

    /**
     * 获取当前内核的全部能力
     *
     * @return 内核能力
     */
    String[] getCoreFeatures();
}
