// Stand-in for ch.ecma.csta.callcontrol.CallControlServices of Avaya's DMCC Java library: the third-party call
// control requests; each changes the calls the switch holds and is followed by call control events.
package ch.ecma.csta.callcontrol;

import ch.ecma.csta.binding.AnswerCall;
import ch.ecma.csta.binding.AnswerCallResponse;
import ch.ecma.csta.binding.ClearCall;
import ch.ecma.csta.binding.ClearConnection;
import ch.ecma.csta.binding.ConferenceCall;
import ch.ecma.csta.binding.ConferenceCallResponse;
import ch.ecma.csta.binding.GenerateDigits;
import ch.ecma.csta.binding.GenerateDigitsResponse;
import ch.ecma.csta.binding.HoldCall;
import ch.ecma.csta.binding.HoldCallResponse;
import ch.ecma.csta.binding.MakeCall;
import ch.ecma.csta.binding.MakeCallResponse;
import ch.ecma.csta.binding.RetrieveCall;
import ch.ecma.csta.binding.SingleStepTransferCall;
import ch.ecma.csta.binding.TransferCall;
import ch.ecma.csta.binding.TransferCallResponse;
import ch.ecma.csta.errors.CstaException;

import com.avaya.csta.binding.SelectiveListeningHold;
import com.avaya.csta.binding.SelectiveListeningRetrieve;

public interface CallControlServices {
    MakeCallResponse makeCall(MakeCall request) throws CstaException;

    AnswerCallResponse answerCall(AnswerCall request) throws CstaException;

    HoldCallResponse holdCall(HoldCall request) throws CstaException;

    void retrieveCall(RetrieveCall request) throws CstaException;

    void clearConnection(ClearConnection request) throws CstaException;

    void clearCall(ClearCall request) throws CstaException;

    void singleStepTransferCall(SingleStepTransferCall request) throws CstaException;

    TransferCallResponse transferCall(TransferCall request) throws CstaException;

    ConferenceCallResponse conferenceCall(ConferenceCall request) throws CstaException;

    GenerateDigitsResponse generateDigits(GenerateDigits request) throws CstaException;

    void selectiveListeningHold(SelectiveListeningHold request) throws CstaException;

    void selectiveListeningRetrieve(SelectiveListeningRetrieve request) throws CstaException;
}
