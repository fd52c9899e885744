package com.elrelix.security.vpn.exception;

/**
 * 连接服务器列表为空
 */
public class EmptyServerListException extends Exception {
}
