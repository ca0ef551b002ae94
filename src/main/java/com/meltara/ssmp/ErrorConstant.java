package com.meltara.ssmp;

/**
 * 错误常量
 */
public interface ErrorConstant {

    /**
     * 调度基础错误
     */
    // 调度接口未响应
    int ERROR_TACTICS_NULL = 3000100;
    // 调度异常
    int ERROR_TACTICS_EXCP = 3000101;
    // 调度-ioexception
    int ERROR_TACTICS_IOEXCP = 3000102;
    // 调度-unknown_host
    int ERROR_TACTICS_UNKNOWNHOSTEXCP = 3000103;
    // 调度-url_error
    int ERROR_TACTICS_MALFORMEDURLEXCP = 3000104;
    // 调度-socket_timeout
    int ERROR_TACTICS_SOCKETTIMEOUTEXCP = 3000105;
    // 调度tip-noroutetohost_error
    int ERROR_TACTICS_NOROUTETOHOSTEXCP = 3000106;
    // 调度tip-unknownservice_error
    int ERROR_TACTICS_UNKNOWNSERVICEEXCP = 3000107;


    /**
     * 执行模块错误
     */
    // 模块分配为空
    int ERROR_PROCESS_MODULE_NULL = 3000006;
    // 未执行模块-UDP未开放
    int ERROR_PROCESS_UDP_NOTOPEN = 3000011;
    // 未执行模块-MISS未开放
    int ERROR_PROCESS_MISS_NOTOPEN = 3000012;


    /**
     * ping执行模块错误
     */
    // 调度未请求到
    int ERROR_PROCESS_PING_TACTICS_NULL = 3000201;
    // 全部ping失败
    int ERROR_PROCESS_PING_FAIL = 3000202;


    /**
     * 下载执行模块错误
     */
    // 调度未请求到
    int ERROR_PROCESS_DOWN_TACTICS_NULL = 3000301;
    // 全部下载失败
    int ERROR_PROCESS_DOWN_CONNECT_FAIL = 3000302;
    // 下载首包失败
    int ERROR_PROCESS_DOWN_CONNECTING_FAIL = 3000303;


    /**
     * 上传执行模块错误
     */
    // 调度未请求到
    int ERROR_PROCESS_UP_TACTICS_NULL = 3000401;
    // 全部上传失败
    int ERROR_PROCESS_UP_CONNECT_FAIL = 3000402;
    // 上传首包失败
    int ERROR_PROCESS_UP_CONNECTING_FAIL = 3000403;
}
