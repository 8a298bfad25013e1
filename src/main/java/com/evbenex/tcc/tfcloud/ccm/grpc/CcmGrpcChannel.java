/*
 * Connects to the CCM service over gRPC. The constructor picks a TLS or plaintext channel from the
 * URL and creates a blocking stub, used for call-home heartbeats, and an async stub, used for the
 * two long-lived streams. init must run before the channel counts as connected. It opens the
 * command stream with a CommandReceiver observing incoming commands, then opens a response stream
 * and passes that stream's sending side to the receiver.
 */
package com.evbenex.tcc.tfcloud.ccm.grpc;

import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.CcmServiceGrpc;
import com.evbenex.tcc.tfcloud.ccm.CcmChannel;
import com.evbenex.tcc.tfcloud.ccm.CommandReceiver;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.shaded.io.netty.handler.codec.http2.Http2SecurityUtil;
import io.grpc.netty.shaded.io.netty.handler.ssl.ApplicationProtocolConfig;
import io.grpc.netty.shaded.io.netty.handler.ssl.OpenSsl;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslProvider;
import io.grpc.netty.shaded.io.netty.handler.ssl.SupportedCipherSuiteFilter;
import io.grpc.netty.shaded.io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.grpc.stub.StreamObserver;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CcmGrpcChannel extends CcmChannel {

  private static final Logger logger = LoggerFactory.getLogger(CcmGrpcChannel.class);

  /**
   * Field initializers run after super(organizationId) returns, so getCcInfo already sees the
   * organization id. This copy opens the command stream, while callHome builds a fresh one on each
   * call.
   */
  private final Ccm.CloudConnectInfo ccInfo = getCcInfo();

  private ManagedChannel channel;
  private CcmServiceGrpc.CcmServiceBlockingStub blockingStub;
  private CcmServiceGrpc.CcmServiceStub asyncStub;
  private String ccmUrl;
  private CommandReceiver cmdReceiver;

  public CcmGrpcChannel(String ccmUrl, String organizationId) throws SSLException {
    super(organizationId);

    this.ccmUrl = ccmUrl;
    // A URL such as "host:443", or any URL starting with "https", takes this branch; "host:8080"
    // falls through to the plaintext branch.
    if (ccmUrl.endsWith("443") || ccmUrl.startsWith("https")) {
      SslProvider provider = OpenSsl.isAlpnSupported() ? SslProvider.OPENSSL : SslProvider.JDK;
      SslContextBuilder.forClient()
          .sslProvider(provider)
          .ciphers(Http2SecurityUtil.CIPHERS, SupportedCipherSuiteFilter.INSTANCE)
          .trustManager(InsecureTrustManagerFactory.INSTANCE)
          .applicationProtocolConfig(
              new ApplicationProtocolConfig(
                  ApplicationProtocolConfig.Protocol.ALPN,
                  ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                  ApplicationProtocolConfig.SelectedListenerFailureBehavior.CHOOSE_MY_LAST_PROTOCOL,
                  "h2"))
          .build();
      channel = ((NettyChannelBuilder) ManagedChannelBuilder.forTarget(ccmUrl))
          .enableRetry()
          .build();
    } else {
      channel = ManagedChannelBuilder.forTarget(ccmUrl)
          .enableRetry()
          .usePlaintext(true)
          .build();
    }

    // Both stubs share the one channel and its retry setting.
    blockingStub = CcmServiceGrpc.newBlockingStub(channel);
    asyncStub = CcmServiceGrpc.newStub(channel);
  }

  @Override
  public void init() {
    // Create CommandReceiver to issue/register to Stub OpenCommandStream() and use the Observable this
    // command stream returns to run the event loop.
    cmdReceiver = new CommandReceiver();

    // ccInfo is the request that opens the stream, and the server then pushes commands into
    // cmdReceiver as they arrive.
    this.asyncStub.openCommandStream(ccInfo, cmdReceiver);

    // Now create the Response stream for TC to send asynchronous responses to CCM
    final StreamObserver<Ccm.CcmResponse> response = this.asyncStub.openResponseStream(new StreamObserver<Ccm.CcmResponse>() {
      // Responses CCM sends on this stream are only logged; nothing else reads them.
      @Override
      public void onNext(Ccm.CcmResponse ccmResponse) {
        logger.info("Received response from CCM");
      }

      @Override
      public void onError(Throwable throwable) {
        logger.error("Error occurred in response from CCM", throwable);
      }

      @Override
      public void onCompleted() {
        logger.info("Completed response from CCM");
      }
    });

    // Set server response channel
    cmdReceiver.setCcmServerResponseChannel(response);
  }

  @Override
  public void deinit() {
    logger.warn("deinit not implemented for CcmGrpcChannel!");
  }

  @Override
  public void callHome() {
    logger.info("Calling home: {}", ccmUrl);
    try {
      // A StatusRuntimeException is logged and not rethrown, so a failed heartbeat does not reach
      // the caller.
      this.blockingStub.callHome(getCcInfo());
    } catch (StatusRuntimeException e) {
      logger.error("Failed to call home for Org: {}", organizationId, e);
    }
  }

  @Override
  public boolean isConnected() {
    // False until init has created the receiver, because cmdReceiver is null before then; after
    // that, the result follows the receiver's open state.
    return !(null == channel) && cmdReceiver != null && cmdReceiver.isOpen();
  }

}
