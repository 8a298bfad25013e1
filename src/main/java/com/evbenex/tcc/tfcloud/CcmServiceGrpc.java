/*
 * Declares the gRPC binding of service tfcloud.CcmService: three method descriptors built by one
 * helper, two client stubs over a Channel, and an abstract server base that binds the same
 * descriptors. A client calls callHome and blocks, or uses the async stub to open a server stream
 * that delivers Command messages and a client stream that carries CcmResponse messages. Both ends
 * must use identical full method names and message types for a call to match.
 */
package com.evbenex.tcc.tfcloud;

import io.grpc.BindableService;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

/**
 * The gRPC binding of service {@code tfcloud.CcmService} of ccm.proto, written by hand: grpc-java's code generator
 * has no aarch_64 build before 1.26, and the 1.26 output needs the 1.26 runtime, while CcmGrpcChannel needs 1.25.
 * It declares the three RPCs of ccm.proto with the protobuf marshallers of {@link Ccm}.
 */
public final class CcmServiceGrpc {

  public static final String SERVICE_NAME = "tfcloud.CcmService";

  /**
   * Unary: one CloudConnectInfo in, one CcmResponse out.
   */
  public static final MethodDescriptor<Ccm.CloudConnectInfo, Ccm.CcmResponse> CALL_HOME =
      method(MethodDescriptor.MethodType.UNARY, "callHome",
          Ccm.CloudConnectInfo.getDefaultInstance(), Ccm.CcmResponse.getDefaultInstance());

  /**
   * Server streaming: one CloudConnectInfo opens the stream, then any number of Command messages
   * come back.
   */
  public static final MethodDescriptor<Ccm.CloudConnectInfo, Ccm.Command> OPEN_COMMAND_STREAM =
      method(MethodDescriptor.MethodType.SERVER_STREAMING, "openCommandStream",
          Ccm.CloudConnectInfo.getDefaultInstance(), Ccm.Command.getDefaultInstance());

  /**
   * Client streaming: the client sends many CcmResponse messages, and the server answers once
   * after the client completes.
   */
  public static final MethodDescriptor<Ccm.CcmResponse, Ccm.CcmResponse> OPEN_RESPONSE_STREAM =
      method(MethodDescriptor.MethodType.CLIENT_STREAMING, "openResponseStream",
          Ccm.CcmResponse.getDefaultInstance(), Ccm.CcmResponse.getDefaultInstance());

  private CcmServiceGrpc() {
  }

  /**
   * The full name is SERVICE_NAME/name, e.g. tfcloud.CcmService/callHome; the default instances
   * are passed only so that ProtoUtils can get each message type's parser.
   */
  private static <Q extends com.google.protobuf.Message, R extends com.google.protobuf.Message>
      MethodDescriptor<Q, R> method(MethodDescriptor.MethodType type, String name, Q request, R response) {
    return MethodDescriptor.<Q, R>newBuilder()
        .setType(type)
        .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, name))
        .setRequestMarshaller(ProtoUtils.marshaller(request))
        .setResponseMarshaller(ProtoUtils.marshaller(response))
        .build();
  }

  /**
   * CallOptions.DEFAULT carries no deadline; the with-methods of AbstractStub return configured
   * copies.
   */
  public static CcmServiceBlockingStub newBlockingStub(Channel channel) {
    return new CcmServiceBlockingStub(channel, CallOptions.DEFAULT);
  }

  public static CcmServiceStub newStub(Channel channel) {
    return new CcmServiceStub(channel, CallOptions.DEFAULT);
  }

  /** Blocking client: {@code callHome}. */
  public static final class CcmServiceBlockingStub extends AbstractStub<CcmServiceBlockingStub> {
    private CcmServiceBlockingStub(Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub's with-methods call build to copy the stub with changed options, so it must
     * return this stub type.
     */
    @Override
    protected CcmServiceBlockingStub build(Channel channel, CallOptions callOptions) {
      return new CcmServiceBlockingStub(channel, callOptions);
    }

    /**
     * Blocks the calling thread until the single response arrives; a failure surfaces as a
     * StatusRuntimeException.
     */
    public Ccm.CcmResponse callHome(Ccm.CloudConnectInfo request) {
      return ClientCalls.blockingUnaryCall(getChannel(), CALL_HOME, getCallOptions(), request);
    }
  }

  /** Asynchronous client: the command stream from the CCM and the response stream to it. */
  public static final class CcmServiceStub extends AbstractStub<CcmServiceStub> {
    private CcmServiceStub(Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected CcmServiceStub build(Channel channel, CallOptions callOptions) {
      return new CcmServiceStub(channel, callOptions);
    }

    /**
     * Returns at once; commands then arrive on the observer's onNext from gRPC threads, ending
     * with onCompleted or onError.
     */
    public void openCommandStream(Ccm.CloudConnectInfo request, StreamObserver<Ccm.Command> commands) {
      ClientCalls.asyncServerStreamingCall(
          getChannel().newCall(OPEN_COMMAND_STREAM, getCallOptions()), request, commands);
    }

    /**
     * Responses are sent through the returned observer; reply gets the server's single answer
     * after the client calls onCompleted.
     */
    public StreamObserver<Ccm.CcmResponse> openResponseStream(StreamObserver<Ccm.CcmResponse> reply) {
      return ClientCalls.asyncClientStreamingCall(
          getChannel().newCall(OPEN_RESPONSE_STREAM, getCallOptions()), reply);
    }
  }

  /** Server side of the service, for a CCM; each RPC answers UNIMPLEMENTED until overridden. */
  public abstract static class CcmServiceImplBase implements BindableService {

    public void callHome(Ccm.CloudConnectInfo request, StreamObserver<Ccm.CcmResponse> reply) {
      reply.onError(Status.UNIMPLEMENTED.asRuntimeException());
    }

    public void openCommandStream(Ccm.CloudConnectInfo request, StreamObserver<Ccm.Command> commands) {
      commands.onError(Status.UNIMPLEMENTED.asRuntimeException());
    }

    /**
     * Returns null after failing the call; an override must return the observer that receives the
     * client's messages.
     */
    public StreamObserver<Ccm.CcmResponse> openResponseStream(StreamObserver<Ccm.CcmResponse> reply) {
      reply.onError(Status.UNIMPLEMENTED.asRuntimeException());
      return null;
    }

    /**
     * Binds each descriptor to the matching method by method reference, so overriding a method in
     * a subclass is enough to serve it.
     */
    @Override
    public ServerServiceDefinition bindService() {
      return ServerServiceDefinition.builder(SERVICE_NAME)
          .addMethod(CALL_HOME, ServerCalls.asyncUnaryCall(this::callHome))
          .addMethod(OPEN_COMMAND_STREAM, ServerCalls.asyncServerStreamingCall(this::openCommandStream))
          .addMethod(OPEN_RESPONSE_STREAM, ServerCalls.asyncClientStreamingCall(this::openResponseStream))
          .build();
    }
  }
}
