/*
 * Extends the base media browser service with document-aware audio handling. A start command whose
 * action ends with the update-document suffix can stop the player when the document changes. It
 * then passes the document, found in app state or the archive, to the content manager with a
 * registered content resolver, and reloads texts for player items that still lack them. A command
 * ending with the get-items suffix broadcasts the document's items as a JSON array. Resolvers sit
 * in a static list shared by all instances: they are added and removed through the static load and
 * unload methods and looked up by guid.
 */
package com.obnomex.audio.content;

import android.content.Context;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;

import com.obnomex.audio.content.tracking.AudioTimeTracker;
import com.obnomex.audio.content.tracking.P4PLifeAudioTimeTracker;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.PdfDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public abstract class P4PMediaBrowserService extends BaseMediaBrowserService {
    public static final String METADATA_KEY_ARTICLE_ID="android.media.metadata.ARTICLE_ID";
    /**
     * Shared by every instance of the service; a resolver must be added through
     * loadContentResolver before an intent can select it by guid.
     */
    private static List<P4PAudioItemContentResolver> resolvers=new ArrayList<P4PAudioItemContentResolver>();
    public static final String EXTRA_DOCUMENT_ID="documentId";
    public static final String EXTRA_CONTENT_RESOLVER_ID="contentResolverId";
    public static final String P4P_MEDIA_BROWSER_UPDATE_DOCUMENT=".p4pmediabrowser.action.UPDATE_DOCUMENT";
    public static final String P4P_MEDIA_BROWSER_GET_ITEMS=".p4pmediabrowser.action.GET_ITEMS";
    public static final String EXTRA_UNLOAD_PLAYER="unloadPlayer";
    /**
     * Document id from the last update command that asked to unload the player; it starts at -1,
     * so the first such request for any valid id counts as a document change.
     */
    private int mLastDocumentId=-1;
    /**
     * Adds the resolver only if an equal one is not already listed, then returns its guid, which
     * callers pass as EXTRA_CONTENT_RESOLVER_ID so that onStartCommand can find it.
     */
    public static String loadContentResolver(@NonNull P4PAudioItemContentResolver resolver)
    {
        if (!resolvers.contains(resolver))
            resolvers.add(resolver);
        return resolver.getGuid();
    }
    public static void unloadContentResolver(@NonNull P4PAudioItemContentResolver resolver)
    {
        resolvers.remove(resolver);
    }
    protected abstract boolean supportsDownload();
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            if (intent.getAction()!=null && intent.getAction().endsWith(P4P_MEDIA_BROWSER_UPDATE_DOCUMENT))
            {
                // A missing id gives -1, which skips the document lookup and update below.
                int documentId=intent.getExtras().getInt(EXTRA_DOCUMENT_ID,-1);
                boolean unloadPlayer=intent.getExtras().getBoolean(EXTRA_UNLOAD_PLAYER,false);
                if (unloadPlayer)
                {
                    // Playback is stopped only when the id differs from the last one, so repeating
                    // the same document keeps it playing; mLastDocumentId is updated in both
                    // cases.
                    if (getPlayer()!=null && documentId!=mLastDocumentId)
                    {
                        getPlayer().stop(true, PlaybackStateCompat.STATE_STOPPED);
                        setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
                    }
                    mLastDocumentId=documentId;
                }
                String contentResolverId=intent.getExtras().getString(EXTRA_CONTENT_RESOLVER_ID);
                P4PAudioItemContentResolver resolver=null;
                if (contentResolverId!=null)
                {
                    for (P4PAudioItemContentResolver contentResolver:resolvers)
                    {
                        // Guids are compared ignoring case and the first match wins; an absent or
                        // unknown id leaves resolver null, which skips the reload loop but is
                        // still passed to update.
                        if (contentResolver.getGuid().equalsIgnoreCase(contentResolverId))
                        {
                            resolver=contentResolver;
                            break;
                        }
                    }

                }
                if (documentId>-1)
                {
                    P4PAudioContentManager manager=(P4PAudioContentManager)getContentManager();
                    PdfDocument document=null;
                    // Searches the current state's pdf places first and falls back to the archive;
                    // if neither has the document, the manager is not updated.
                    if (App.get().getState()!=null && App.get().getState().getPdfPlaces()!=null)
                        document=App.get().getState().getPdfPlaces().findDocumentById(documentId);
                    if (document==null && App.get().archive()!=null)
                        document=App.get().archive().getDocument(documentId);
                    if (document!=null)
                        manager.update(document,resolver);
                }
                //Reload content for player items that are still missing texts
                if (resolver!=null && mPlayer!=null && mPlayer.getAllItems()!=null && mPlayer.getAllItems().size()>0)
                {
                    String currentId=mPlayer.getCurrentGuid();
                    for (PlayableItem item:mPlayer.getAllItems())
                    {
                        if (item instanceof P4PAudioItem)
                        {
                            P4PAudioItem aitem=(P4PAudioItem)item;
                            // An item counts as incomplete when any of teaser, subtitle, ressort
                            // or title is null or empty.
                            if (aitem.getTeaser()==null || aitem.getTeaser().length()==0 || aitem.getSubtitle()==null || aitem.getSubtitle().length()==0 || aitem.getRessort()==null || aitem.getRessort().length()==0 || aitem.getTitle()==null || aitem.getTitle().length()==0)
                            {
                                aitem.loadContent(resolver,aitem.getGuid());
                                // The multi-process change event is posted only for the item
                                // currently playing, so listeners hear of the newly loaded texts
                                // for that item alone.
                                if (currentId.equalsIgnoreCase(aitem.getGuid()))
                                    EV.postMultiProcess("evAudioPlayerItemChanged",aitem.getGuid());
                            }
                        }
                    }
                }
            }
            else if (intent.getAction()!=null && intent.getAction().endsWith(P4P_MEDIA_BROWSER_GET_ITEMS))
            {
                int documentId=intent.getExtras().getInt(EXTRA_DOCUMENT_ID,-1);
                if (documentId>-1)
                {
                    P4PAudioContentManager manager=(P4PAudioContentManager)getContentManager();
                    List<P4PAudioItem> items=manager.getItems(documentId);
                    try {
                        if (items!=null)
                        {
                            JSONArray array=new JSONArray();
                            for (P4PAudioItem item:items)
                                array.put(item.toShortJSONObject());
                            // The broadcast action is prefixed with the application id; any
                            // exception while building or sending the JSON is swallowed, and
                            // nothing is sent when getItems returns null.
                            Intent i=new Intent(getApplicationId() + ".p4paudio.CONTENT_RECEIVED");
                            i.putExtra("p4paudio.content", array.toString());
                            sendBroadcast(i);
                        }
                    }
                    catch (Throwable t){};
                }
            }
        }
        // Both custom actions also fall through to the base handling.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public ContentDownloadManager createContentDownloadManager(Context context)
    {
        // supportsDownload chooses between a working download manager and a disabled one; both are
        // bound to the same content manager.
        if (supportsDownload())
            return new P4PAudioContentDownloadManager(context,getContentManager());
        else
            return new DisabledContentDownloadManager(context,getContentManager());
    }
    @Override
    public ContentManager createContentManager(Context context)
    {
        File file=null;
        String deviceId= Settings.getDeviceIdentifier();
        // The store file goes in the app's external files directory under a device-specific name,
        // and the manager's key is derived from the device identifier.
        String s=Settings.genDeviceSpecificFileName("p4p_audio", "content_manager");
        file=new File(context.getApplicationContext().getExternalFilesDir(null),s);
        P4PAudioContentManager manager=new P4PAudioContentManager(context,getApplicationId(),file.getAbsolutePath(), C.get.ARCHIVE_STORE_SK("p4p_audio"+deviceId));
        return manager;
    }
    @Override
    public AudioTimeTracker createTimeTracker(@NonNull BaseMediaBrowserService service)
    {
        return new P4PLifeAudioTimeTracker(service);
    }
    @Override
    public void customizeMetadata(MediaMetadataCompat.Builder builder,PlayableItem item)
    {
        // Base metadata is filled in first; for P4P items the guid is then added under the
        // article-id key.
        super.customizeMetadata(builder, item);
        //Add article id to metadata
        if (item instanceof P4PAudioItem)
            builder.putString(P4PMediaBrowserService.METADATA_KEY_ARTICLE_ID,((P4PAudioItem)item).getGuid());
    }
}
