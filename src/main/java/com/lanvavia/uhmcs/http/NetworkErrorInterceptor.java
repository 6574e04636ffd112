/*
 * Wraps each call's proceed so that a timeout, a DNS failure or an SSL failure is rethrown as a
 * plain IOException with a readable message. Any other IOException, and every runtime exception,
 * passes through unchanged.
 */
package com.lanvavia.uhmcs.http;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 把网络层异常换成可读的中文提示（保留原异常为 cause），BackendReachability 据此识别网络类失败。
 * HTTP 错误响应原样返回，由调用方自行判断。
 */
public class NetworkErrorInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        try {
            return chain.proceed(chain.request());
        } catch (SocketTimeoutException e) {
            // The original exception is passed as the cause, so its exact type is still reachable
            // through getCause after the message is replaced.
            throw new IOException("请求超时，请检查网络", e);
        } catch (UnknownHostException e) {
            throw new IOException("域名解析失败，请检查网络", e);
        } catch (SSLException e) {
            throw new IOException("SSL证书校验失败", e);
        }
    }
}
