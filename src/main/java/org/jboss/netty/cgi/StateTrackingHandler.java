package org.jboss.netty.cgi;

import com.selranex.socketjw.RequestPipeline;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.ChildChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;

/** Tracks the state of a connection, keeps the pipeline and its SocketState
	* in sync.
	* Incoming data marks the pipeline as alive; the pipeline reference is
	* cleared when the channel closes.
	*/
public final class StateTrackingHandler	implements ChannelUpstreamHandler {

        /**
         * Set through setPipeline. When null, the channel's own pipeline is used if it is a
         * RequestPipeline.
         */
        private RequestPipeline pipeline = null;

    public final void setPipeline(final RequestPipeline r) { pipeline = r;}


	public final void handleUpstream(
			final ChannelHandlerContext ctx, final ChannelEvent e) {

		if (e instanceof MessageEvent) {
			final MessageEvent m = (MessageEvent)e;

				// Set the new alive state according to the Pipeline's reference
			if (m.getMessage() instanceof ChannelBuffer) {
				// Only ChannelBuffer messages count as activity.
				if (pipeline != null)
					pipeline.markAlive();
				else if (ctx.getChannel().getPipeline() instanceof RequestPipeline)
					((RequestPipeline)ctx.getChannel().getPipeline()).markAlive();
			}

		} else if (e instanceof ChildChannelStateEvent) {
			// No need to do anything about this
		} else if (e instanceof ChannelStateEvent) {
			final ChannelStateEvent se = (ChannelStateEvent)e;

			switch (se.getState()) {
				// An OPEN event whose value is not TRUE means the channel closed.
				case OPEN:
						// Channel closed: drop the pipeline reference
					if (!Boolean.TRUE.equals(se.getValue()))
						pipeline = null;
					break;
				case CONNECTED:
					break;
			}
		}

		// Every event is passed upstream, including those handled above.
		ctx.sendUpstream(e);
	}


}		// class StateTrackingHandler
