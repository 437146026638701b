/*
 * Builds an SSLContextImpl whose constructor receives ProtocolVersion.DEFAULT and adds nothing
 * else.
 */
package com.ibm.jsse2;

public final class DefaultProtocols extends SSLContextImpl
{
    public DefaultProtocols() {
        super(ProtocolVersion.DEFAULT);
    }
}
