package com.evbenex.tcc.manager;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.snapshot.Snapshot;
import com.evbenex.tcc.tfcloud.Ccm;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages Calls.
 */
@SuppressWarnings("UnstableApiUsage") 
public class CallManager implements Snapshot
{
    private static final Logger logger = LoggerFactory.getLogger(CallManager.class);

    /**
     * Keyed by call hash. The maps below refer to calls only through that hash, so all of them
     * must be kept in step.
     */
    private static HashMap<String, TenfoldCall<?>> callCache;
    private static Cache<String, TenfoldCall<?>> secondaryCallCache;
    /**
     * Maps a call's connection id to its call hash.
     */
    private static HashMap<String, String> callIdParticipantHashCache;
    /**
     * Maps an extension number to the hashes of every stored call it takes part in. The same hash
     * can appear more than once if a call is added again.
     */
    private static HashMap<String, Collection<String>> extensionCallCache;
    private static HashMap<String, String> extensionsParentPbxCallIdMapping;
    private static ParticipantsConnectionMapping participantsConnectionMapping;

    /**
     * The constructor fills the static fields, so they are set once, when this class loads.
     */
    private static final CallManager inst = new CallManager();

    private CallManager()
    {
        callCache = new HashMap<>();
        callIdParticipantHashCache = new HashMap<>();
        extensionCallCache = new HashMap<>();
        extensionsParentPbxCallIdMapping = new HashMap<>();

        // Default 120000 ms, so a removed call stays findable for 2 minutes after it was put in
        // the secondary cache.
        int removeCallFromSecondaryCacheAfterMs = MainVerticle.appConfig.getInt("app.callmanager.removecallfromsecondarycacheafterms",
                120000);

        // Entries expire a fixed time after writing, whether or not they are read.
        secondaryCallCache = CacheBuilder.newBuilder()
                .expireAfterWrite(removeCallFromSecondaryCacheAfterMs, TimeUnit.MILLISECONDS)
                .build();

        participantsConnectionMapping = new ParticipantsConnectionMapping();
    }

    public static CallManager getInstance()
    {
        return inst;
    }

    /**
     * Find an active call using the Extensions associated with the Calls.
     * @param extensions The Extensions associated with the Call.
     * @return a TenfoldCall object if found, null if not found (or no call).
     */
    public TenfoldCall<?> findCallByExtensions(Collection<Ccm.Extension> extensions)
    {
        try
        {
            String hash = TenfoldCall.createTfCallHash(extensions);
            return callCache.get(hash);
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
        {
            logger.error("Failed to retrieve Call in Cache. Reason: Failed to create the Extensions Hash.", e);
            return null;
        }
    }

    /**
     * Find an active call using the phone system connection id.
     * @param psConnectionId The psConnectionId associated with the Call.
     * @return a TenfoldCall object if found, null if not found (or no call).
     */
    public TenfoldCall<?> findCallByPsConnectionId(String psConnectionId)
    {
        Collection<Ccm.Extension> extensions = participantsConnectionMapping.getExtensionsByConnectionId(psConnectionId);
        if (extensions == null)
        {
            logger.warn("Extensions for psConnectionId: {} not found", psConnectionId);
            return null;
        }
        return findCallByExtensions(extensions);
    }

    /**
     * Find an active call using the Extensions associated with the Calls.
     * Extra: If no call is found we also check the secondaryCallCache for a recently removed call.
     * @param extensions The Extensions associated with the Call.
     * @return a TenfoldCall object if found, null if not found (or no call).
     */
    public TenfoldCall<?> findCallByExtensionsIncludingLastRemovedCalls(Collection<Ccm.Extension> extensions)
    {
        try
        {
            String hash = TenfoldCall.createTfCallHash(extensions);
            TenfoldCall<?> tenfoldCall = callCache.get(hash);
            if(tenfoldCall == null)
            {
                tenfoldCall = secondaryCallCache.getIfPresent(hash);
            }
            return tenfoldCall;
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException  e)
        {
            logger.error("Failed to retrieve Call in Cache. Reason: Failed to create the Extensions Hash.", e);
            return null;
        }
    }

    /**
     * Find an active call using the Call Id.
     * @param id The Call unique identifier.
     * @return a TenfoldCall object if found, null if not found (or no call).
     */
    public TenfoldCall findCallById(String id)
    {
        // The key is a connection id, as stored by addCall, not a participant hash.
        String hash = callIdParticipantHashCache.get(id);
        if(hash != null)
        {
            return callCache.get(hash);
        }
        logger.info("Failed to find call using Connection Id");
        return null;
    }

    /**
     * Get all stored Calls.
     * @return a list of TenfoldCall objects.
     */
    public Collection<TenfoldCall<?>> findAllCalls()
    {
        // This is a live view of callCache, so later adds and removals show through it.
        return callCache.values();
    }

    /**
     * Add a Call to the cache.
     * @param call The Call object.
     */
    public void addCall(TenfoldCall call)
    {
        logger.info("Adding call to local In-memory Cache: {}", call.getConnectionId());

        String callHash = call.getCallHash();
        // Adding a call with an existing hash replaces the older entry in callCache, but its hash
        // is still appended to each extension's list below.
        callCache.put(callHash, call);
        callIdParticipantHashCache.put(call.getConnectionId(), callHash);

        Collection<Ccm.Extension> extensions = call.getParticipants();
        if (!extensions.isEmpty())
        {
            for (Ccm.Extension extension : extensions)
            {
                Collection<String> callHashes = extensionCallCache.get(extension.getNumber());
                // Storing the list back is only needed when it is new, but it does no harm
                // otherwise.
                if(callHashes == null)
                {
                    callHashes = new ArrayList<>();
                }
                callHashes.add(callHash);
                extensionCallCache.put(extension.getNumber(), callHashes);
            }
        }

        String phoneSystemConnectionId = call.getPhoneSystemConnectionId();
        if(phoneSystemConnectionId != null)
        {
            logger.debug("Adding call with phone system connection id: {} to cache", phoneSystemConnectionId);
            // Only calls with a phone system connection id can later be found by
            // findCallByPsConnectionId.
            participantsConnectionMapping.put(phoneSystemConnectionId, extensions);
        }
    }

    /**
     * Remove a Call from the cache.
     * If the call is not found by its extensions, the extensions mapped to the event's
     * phone system connection id are used instead.
     * @param cEvent The call event object.
     * @param extensions The Extension list associated with the Call.
     * @return A TenfoldCall object if the call was previously stored, null otherwise.
     */
    public TenfoldCall<?> removeCall(CallEvent<?> cEvent, Collection<Ccm.Extension> extensions)
    {
        TenfoldCall<?> call = removeCall(extensions);
        String phoneSystemConnectionId = cEvent.getPhoneSystemConnectionId();

        // When phoneSystemConnectionId is set, the log line reads two entries, so extensions must
        // hold at least two.
        Iterator<Ccm.Extension> extIterator = extensions.iterator();
        if (phoneSystemConnectionId != null)
        {
            logger.info("Removing call ({} - {}) by phoneSystemConnectionId: {}", extIterator.next().getNumber(), extIterator.next().getNumber(), phoneSystemConnectionId);
            Collection<Ccm.Extension> extensionsFromCache = participantsConnectionMapping.removeByPhoneSystemConnectionId(phoneSystemConnectionId);
            // The extensions recorded for the connection id are only used when the given
            // extensions did not find a call.
            if (call == null && extensionsFromCache != null)
            {
                Iterator<Ccm.Extension> extFromCacheIterator = extensions.iterator();
                logger.info("Removing call ({} - {}) ", extFromCacheIterator.next().getNumber(), extFromCacheIterator.next().getNumber());
                call = removeCall(extensionsFromCache);
            }
        } else
        {
            // Without a connection id, the mapping entry is dropped by its extensions instead.
            participantsConnectionMapping.removeByExtensions(extensions);
        }
        if (call != null)
        {
            logger.info("Removing call was found");
        }
        return call;
    }


    /**
     * Remove a Call from the cache.
     * @param extensions The Extension list associated with the Call.
     * @return A TenfoldCall object if the call was previously stored, null otherwise.
     */
    public TenfoldCall removeCall(Collection<Ccm.Extension> extensions)
    {
        TenfoldCall callToBeRemoved = null;
        try
        {
            for (Ccm.Extension extension : extensions)
            {
                Collection<String> callHashes = extensionCallCache.get(extension.getNumber());
                if(callHashes != null)
                {
                    // The hash covers the whole extensions collection. A call that includes this
                    // extension with other participants does not match and is kept.
                    String hash = TenfoldCall.createTfCallHash(extensions);

                    Iterator<String> it = callHashes.iterator();
                    while(it.hasNext())
                    {
                        String cHash = it.next();

                        if(!cHash.equalsIgnoreCase(hash))
                        {
                            logger.debug("Ignoring this call for Call Removal. Reason: The Call Participants do not match.");
                            continue;
                        }

                        // Only the first match takes the call out of callCache. Later matches, in
                        // other extensions' lists, only drop their hash entry.
                        if(callToBeRemoved == null)
                        {
                            callToBeRemoved = callCache.remove(cHash);
                            // Keep the removed call available for a while in the secondary cache.
                            if (callToBeRemoved != null)
                            {
                                secondaryCallCache.put(cHash, callToBeRemoved);
                            }
                        }

                        // If callCache had no entry for the hash, the stale hash stays in the
                        // extension's list.
                        if (callToBeRemoved != null)
                        {
                            logger.info("Removing the call for Extension: {}, Call detail: {}", extension.getNumber(), callToBeRemoved);
                            it.remove();
                            callIdParticipantHashCache.remove(callToBeRemoved.getConnectionId());
                        }
                    }
                }
            }

        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
        {
            // If hashing fails, the result is whatever was removed before the failure, possibly
            // null.
            logger.error("Failed to Remove Call in Cache. Reason: Failed to get the Extensions Hash.", e);
        }

        return callToBeRemoved;
    }
    
    /**
     * Determines whether main extension is consulting or was consulting with other extension
     * @param mainExtension The main extension
     * @param otherExtension The other extension
     * @return PbxCallId if there is relation for received extensions
     */
    public String getConsultParent(String mainExtension, String otherExtension)
    {
        // Order matters: ("100", "200") gives the key "100_200", which differs from "200_100".
        String mapKey = getExtensionsParentPbxCallIdMappingKey(mainExtension, otherExtension);
        return extensionsParentPbxCallIdMapping.get(mapKey);
    }

    /**
     * Gets "participantsConnectionMapping" object
     * @return object
     */
    public ParticipantsConnectionMapping getParticipantsConnectionMapping()
    {
        return participantsConnectionMapping;
    }

    /**
     * When entry for consult parent is no longer needed - it is removed
     * @param mainExtension The main extension
     * @param otherExtension The other extension
     */
    public void removeConsultParent(String mainExtension, String otherExtension)
    {
        logger.info("Removing consult parent for mainExtension {} and otherExtension {}",
                mainExtension, otherExtension);

        String mapKey = getExtensionsParentPbxCallIdMappingKey(mainExtension, otherExtension);
        extensionsParentPbxCallIdMapping.remove(mapKey);
    }

    /**
     * When consulting is started, entry linking main extension and other extension is stored into map
     * @param mainExtension The main extension
     * @param otherExtension The other extension
     * @param parentPbxCallId Main call id
     */
    public void addConsultParent(String mainExtension, String otherExtension, String parentPbxCallId)
    {
        logger.info("Adding consult parentPbxCallId {} for mainExtension {} and otherExtension {}",
                parentPbxCallId, mainExtension, otherExtension);

        String mapKey = getExtensionsParentPbxCallIdMappingKey(mainExtension, otherExtension);
        extensionsParentPbxCallIdMapping.put(mapKey,  parentPbxCallId);
    }

    /**
     * Handles conference participants changes.
     * It will update oldOtherParticipant for mainParticipant to newOtherExtension if call exists
     * @param mainExtensionStr Extension whose call participants changed
     * @param oldOtherExtensionStr Old other extension, i.e. the one that left
     * @param newOtherExtension New other extension, i.e. the one that joined
     */
    public void updateOtherExtension(String mainExtensionStr, String oldOtherExtensionStr, String newOtherExtension)
    {
        // Only the other extensions are formatted, and the main one is used as given. The lookups
        // below therefore need the stored numbers in this same form.
        String formattedOldOtherExtensionStr = TenfoldCall.formatPhoneNumber(oldOtherExtensionStr);
        String formattedNewOtherExtensionStr = TenfoldCall.formatPhoneNumber(newOtherExtension);
        participantsConnectionMapping.update(mainExtensionStr, formattedOldOtherExtensionStr,
                formattedNewOtherExtensionStr);
        updateOtherExtensionFormatted(mainExtensionStr, formattedOldOtherExtensionStr, formattedNewOtherExtensionStr);
    }

    private void updateOtherExtensionFormatted(String mainExtensionStr, String oldOtherExtensionStr,
            String newOtherExtension)
    {
        Ccm.Extension mainExtension = Ccm.Extension.newBuilder()
                .setNumber(mainExtensionStr)
                .build();
        Ccm.Extension oldOtherExtension = Ccm.Extension.newBuilder()
                .setNumber(oldOtherExtensionStr)
                .build();
        // Removing and then re-adding files the call again under its changed participants. This
        // also puts it in the secondary cache for the expiry period.
        TenfoldCall<?> tfCall = removeCall(Arrays.asList(mainExtension, oldOtherExtension));
        if (tfCall != null)
        {
            logger.info("Other participant changed from {} to {} for call with main extension: {}.",
                    oldOtherExtensionStr, newOtherExtension, mainExtensionStr);

            ArrayList<Ccm.Extension> participants = new ArrayList<>(tfCall.getParticipants());
            // Index 1 is replaced as the other participant, so the call must have at least two
            // participants.
            participants.set(1, Ccm.Extension.newBuilder()
                    .setNumber(newOtherExtension)
                    .build());
            tfCall.setParticipants(participants);
            addCall(tfCall);
        }
        else
        {
            logger.info("No such call with main extension: {} and other extension: {}",
                    mainExtensionStr, oldOtherExtensionStr);
        }

        String oldMapKey = getExtensionsParentPbxCallIdMappingKey(mainExtensionStr, oldOtherExtensionStr);
        // The consult parent entry moves with the participant change, so getConsultParent keeps
        // working with the new extension.
        String parentPbxCallId = extensionsParentPbxCallIdMapping.remove(oldMapKey);
        if (parentPbxCallId != null) {
            String newMapKey = getExtensionsParentPbxCallIdMappingKey(mainExtensionStr, newOtherExtension);
            logger.info("Updating mapping of parent pbx call id {} from {} to {}",
                    parentPbxCallId, oldMapKey, newMapKey);
            extensionsParentPbxCallIdMapping.put(newMapKey, parentPbxCallId);
        }
    }

    /**
     * Creates key from two extensions, used in "extensionsParentPbxCallIdMapping" map
     * @param mainExtension The main extension
     * @param otherExtension The other extension
     * @return formatted key
     */
	private String getExtensionsParentPbxCallIdMappingKey(String mainExtension, String otherExtension) {
		// For example, "100" and "200" give "100_200".
		return mainExtension+"_"+otherExtension;
	}

	@Override
    public byte[] getSnapshot() {
        Map<String, Object> container = new HashMap<>();
        // The key strings come from SnapshotData and must be the same ones that setSnapshot reads.
        container.put(SnapshotData.CALL_CACHE.toString(), callCache);
        container.put(SnapshotData.CALL_ID_PARTICIPANT_HASH_CODE.toString(), callIdParticipantHashCache);
        container.put(SnapshotData.EXTENSION_CALL_CACHE.toString(), extensionCallCache);
        container.put(SnapshotData.SECONDARY_CALL_CACHE.toString(), secondaryCallCache);
        container.put(SnapshotData.EXTENSIONS_PARENT_PBX_CALL_ID_MAPPING.toString(), extensionsParentPbxCallIdMapping);
        container.put(SnapshotData.PARTICIPANT_CONNECTION_MAPPING.toString(), participantsConnectionMapping);
        return toByte(container);
    }

    @Override
    public void setSnapshot(Map<String, Object> data) throws ClassCastException {
        // Each field is replaced in turn. A missing key leaves that field null, and a failed cast
        // leaves the fields before it already replaced. Generic types are not checked at runtime,
        // only the raw map type is.
        callCache = (HashMap<String, TenfoldCall<?>>) data.get(SnapshotData.CALL_CACHE.toString());
        callIdParticipantHashCache = (HashMap<String, String>) data.get(SnapshotData.CALL_ID_PARTICIPANT_HASH_CODE.toString());
        extensionCallCache = (HashMap<String, Collection<String>>) data.get(SnapshotData.EXTENSION_CALL_CACHE.toString());
        secondaryCallCache = (Cache<String, TenfoldCall<?>>) data.get(SnapshotData.SECONDARY_CALL_CACHE.toString());
        extensionsParentPbxCallIdMapping = (HashMap<String, String>) data.get(SnapshotData.EXTENSIONS_PARENT_PBX_CALL_ID_MAPPING.toString());
        participantsConnectionMapping = (ParticipantsConnectionMapping) data.get(SnapshotData.PARTICIPANT_CONNECTION_MAPPING.toString());
    }

    /**
     * Each name is the key under which a field is stored in a snapshot.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private enum SnapshotData {
        CALL_CACHE("callCache"),
        CALL_ID_PARTICIPANT_HASH_CODE("callIdParticipantHashCache"),
        EXTENSION_CALL_CACHE("extensionCallCache"),
        SECONDARY_CALL_CACHE("secondaryCallCache"),
        EXTENSIONS_PARENT_PBX_CALL_ID_MAPPING("extensionsParentPbxCallIdMapping"),
        PARTICIPANT_CONNECTION_MAPPING("participantsConnectionMapping");

        private final String name;

        SnapshotData(final String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
