/*
 * Checks that two calls can be swapped and finds the user they share. The constructor does all the
 * work: it looks up both calls by id through the CallManager singleton, requires the call to hold
 * to be Connected and the call to retrieve to be Held, and picks an extension present in both
 * participant lists, which it wraps as a one-extension User. Any failed lookup or check ends as an
 * IllegalStateException, so a constructed instance always holds both calls and a common user, and
 * the getters only return those results.
 */
package com.evbenex.tcc.tfcloud.ccm.command.swap;

import com.evbenex.tcc.TccException;
import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Collection;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class is used to validate the state of the 2 provided calls based on swap prerequisites and also extract
 * Common User from both calls
 */
public class DefaultCallSwapHandler {

  private static final Logger logger = LoggerFactory.getLogger(DefaultCallSwapHandler.class);

  private final Ccm.User commonUser;
  private final TenfoldCall<?> tenfoldCallToHold;
  private final TenfoldCall<?> tenfoldCallToRetrieve;

  public DefaultCallSwapHandler(final String callToHold, final String callToRetrieve) {
    // Holds the id being looked up at each step, so the catch below names the call that was being
    // fetched when the TccException was thrown.
    String verifiedCallId = callToHold;

    try {
      tenfoldCallToHold = getTenfoldCall(verifiedCallId);
      verifiedCallId = callToRetrieve;
      tenfoldCallToRetrieve = getTenfoldCall(verifiedCallId);

      final boolean callStatusToHold = isCorrectCallStatus(tenfoldCallToHold, CallEvent.PSCallStatus.Connected);
      final boolean callStatusToRetrieve = isCorrectCallStatus(tenfoldCallToRetrieve, CallEvent.PSCallStatus.Held);
      final Collection<Ccm.Extension> participantsToHold = tenfoldCallToHold.getParticipants();
      final Collection<Ccm.Extension> participantsToRetrieve = tenfoldCallToRetrieve.getParticipants();

      // Matches by the Extension's equals: if the call to hold has {A, B} and the call to retrieve
      // has {B, C}, B is found; with several shared extensions any one of them may be returned.
      final Optional<Ccm.Extension> optCommonParticipant = participantsToHold
          .stream()
          .filter(participantsToRetrieve::contains)
          .findAny();

      // The status checks run before the common-participant check, so a call in the wrong state is
      // reported even when the calls also share no participant.
      if (!callStatusToHold) {
        logger.error("Swap failed due to wrong call {}. Call status should be 'Connected', but was {}", tenfoldCallToHold.getCall(), tenfoldCallToHold.getStatus().toString());
        throw new IllegalStateException(String.format("Call: %s is in a wrong state: %s.", tenfoldCallToHold, tenfoldCallToHold.getStatus()));
      }

      if (!callStatusToRetrieve) {
        logger.error("Swap failed due to wrong call {}. Call status should be 'Held', but was {}", tenfoldCallToRetrieve.getCall(), tenfoldCallToRetrieve.getStatus().toString());
        throw new IllegalStateException(String.format("Call: %s is in a wrong state: %s.", tenfoldCallToRetrieve, tenfoldCallToRetrieve.getStatus()));
      }

      if (!optCommonParticipant.isPresent()) {
        String text = "Common participant for Swap Command was not found";
        logger.error(text);
        throw new IllegalStateException(text);
      }

      final Ccm.Extension commonParticipant = optCommonParticipant.get();
      this.commonUser = createUser(commonParticipant);

    } catch (TccException e) {
      logger.error("Failed to handle swap with connection: {}", verifiedCallId, e);
      // The TccException is only logged here; callers see an IllegalStateException, the same type
      // the validation failures throw.
      throw new IllegalStateException(String.format("Call: %s not found", verifiedCallId));
    }
  }

  private boolean isCorrectCallStatus(TenfoldCall<?> tenfoldCall, CallEvent.PSCallStatus status) {
    return tenfoldCall.getStatus().equals(status);
  }

  private Ccm.User createUser(final Ccm.Extension participant) {
    return Ccm.User
        .newBuilder()
        .addExtensions(participant)
        .build();
  }

  /**
   * Never returns null: a missing call is logged and becomes a TccException with
   * TENFOLD_CALL_NOT_FOUND, which the constructor turns into an IllegalStateException.
   */
  private TenfoldCall<?> getTenfoldCall(final String callId) throws TccException {
    final TenfoldCall<?> call = CallManager.getInstance().findCallById(callId);

    if (call != null) {
      return call;
    }

    logger.error("Failed to find Tenfold call associated with the Call Id: {}", callId);
    throw new TccException("Failed to find Tenfold Call", TccException.ErrorCode.TENFOLD_CALL_NOT_FOUND);
  }

  public Ccm.User getCommonUser() {
    return commonUser;
  }

  public TenfoldCall getTenfoldCallToHold() {
    return tenfoldCallToHold;
  }

  public TenfoldCall getTenfoldCallToRetrieve() {
    return tenfoldCallToRetrieve;
  }

}
