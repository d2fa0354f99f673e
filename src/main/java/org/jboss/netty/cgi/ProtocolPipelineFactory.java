package org.jboss.netty.cgi;

import com.selranex.socketjw.ProxyPipeline;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

/**
* Creates pipelines holding a PortUnificationHandler and a StateTrackingHandler.
*/
public final class ProtocolPipelineFactory implements
        ChannelPipelineFactory {
    private String name = "";

    /**
      @param name Name passed to the PortUnificationHandler.
      */
    public ProtocolPipelineFactory(final String name) { this.name = name;}


    /** Creates the initial pipeline to which a PortUnificationHandler is added.
      */
    public final ChannelPipeline getPipeline() {

        // Each call builds fresh handler instances, so no per-connection state such as the tracked
        // pipeline is shared between connections.
        return new ProxyPipeline(
                new PortUnificationHandler(name)
                , new StateTrackingHandler(), 3);

    }
}
