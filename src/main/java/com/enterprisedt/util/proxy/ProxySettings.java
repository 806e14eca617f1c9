/*
 * The proxy that a connection goes through: its type (SOCKS or HTTP), host and port.
 */
package com.enterprisedt.util.proxy;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Proxy settings
 */
public class ProxySettings
{
    private final Proxy.Type type;
    private final String host;
    private final int port;

    /**
     * Constructor
     *
     * @param type Proxy.Type.SOCKS or Proxy.Type.HTTP
     * @param host proxy host
     * @param port proxy port
     */
    public ProxySettings(Proxy.Type type, String host, int port)
    {
        this.type = type;
        this.host = host;
        this.port = port;
    }

    /**
     * Get the proxy as JDK sockets take it
     */
    public Proxy getProxy()
    {
        return new Proxy(type, new InetSocketAddress(host, port));
    }
}
