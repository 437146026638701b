package com.ibm.jsse2;

public final class DefaultProtocols extends uc
{
    public DefaultProtocols() {
        super(ProtocolVersion.DEFAULT);
    }
}
