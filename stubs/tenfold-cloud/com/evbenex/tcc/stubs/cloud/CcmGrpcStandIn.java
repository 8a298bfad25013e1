// Stand-in for the gRPC CcmService of the Tenfold cloud's CCM (the server of CcmGrpcChannel): keeps each callHome,
// holds each TCC's command stream by organization id for TenfoldCloudStandIn to send commands on, and keeps the
// CcmResponses that come back on the response stream.
package com.evbenex.tcc.stubs.cloud;

import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.CcmServiceGrpc;

import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CcmGrpcStandIn extends CcmServiceGrpc.CcmServiceImplBase {

  private static final Logger logger = LoggerFactory.getLogger(CcmGrpcStandIn.class);

  private final TenfoldCloudStandIn cloud;

  CcmGrpcStandIn(TenfoldCloudStandIn cloud) {
    this.cloud = cloud;
  }

  @Override
  public void callHome(Ccm.CloudConnectInfo request, StreamObserver<Ccm.CcmResponse> reply) {
    cloud.keepCallHome("grpc", request);
    reply.onNext(Ccm.CcmResponse.newBuilder().setSuccess(true).build());
    reply.onCompleted();
  }

  @Override
  public void openCommandStream(Ccm.CloudConnectInfo request, StreamObserver<Ccm.Command> commands) {
    final String orgId = request.getOrganizationId();
    cloud.grpcChannels.put(orgId, commands);
    logger.info("gRPC command stream opened for organization {}: {}", orgId, TenfoldCloudStandIn.print(request));
    ((ServerCallStreamObserver<Ccm.Command>) commands).setOnCancelHandler(() -> {
      logger.info("gRPC command stream of organization {} closed", orgId);
      cloud.grpcChannels.remove(orgId, commands);
    });
  }

  @Override
  public StreamObserver<Ccm.CcmResponse> openResponseStream(StreamObserver<Ccm.CcmResponse> reply) {
    logger.info("gRPC response stream opened");
    return new StreamObserver<Ccm.CcmResponse>() {
      @Override
      public void onNext(Ccm.CcmResponse response) {
        cloud.keepResponse("grpc", response);
      }

      @Override
      public void onError(Throwable t) {
        logger.info("gRPC response stream ended: {}", t.toString());
      }

      @Override
      public void onCompleted() {
        reply.onNext(Ccm.CcmResponse.newBuilder().setSuccess(true).build());
        reply.onCompleted();
      }
    };
  }
}
