/*
 * Finds and restores the interactive objects (mainly crosswords) for each PDF page and keeps them
 * in memory and on disk. A single-thread executor runs every load and save task in the order it
 * was queued. A load task first tries the page's JSON file and runs detection on the page bitmap
 * only when that fails. The loaded page is then cached, its saved per-object state is applied, and
 * an event is posted. Edits are tracked through markEditedCell, which saves a crossword's state
 * when editing leaves it. InteractivePage ties each object to its page, which the state-file
 * naming relies on.
 */
package com.obnomex.pdf.interactive.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.InteractiveObjectFactory;
import com.obnomex.pdf.interactive.InteractiveObjectIO;
import com.obnomex.pdf.interactive.crosswords.Crossword;
import com.obnomex.pdf.interactive.crosswords.v1.CrosswordDetectorImplV1;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A lazily built singleton that also receives tile callbacks; all disk work is pushed onto
 * mExecutor so callers never block on it.
 */
public class InteractiveObjectsManager implements PdfTileListener {
    public static final String TAG = "Interactive";

    public static final String INTERACTIVE_OBJECTS_FILE_NAME = "interactiveObjects.json";

    public static final String INTERACTIVE_OBJECTS_DATA_DIR_NAME = "interactiveObjects";
    public static final String INTERACTIVE_OBJECTS_STATE_DATA_DIR_NAME = "interactiveObjectsState";

    //EVENTS
    public static final String EV_INTERACTIVE_PAGE_LOADED = "interactiveObjsLoadedForPage";

    protected DbgRenderer mDbgRenderer;
    protected InteractiveObjectsRenderer mRenderer;


    private static InteractiveObjectsManager mSingleton;

    protected ExecutorService mExecutor = null;



    protected InteractiveObjectFactory mIOFactory;

    protected File mIODataDir;
    protected File mIOStateDataDir;
    protected File mPdfDir;

    /**
     * Keyed by zero-based page index and guarded by synchronizing on itself; a missing entry means
     * the page was never loaded or is still loading.
     */
    protected SparseArray<InteractivePage> mCache;
    /**
     * Keyed by one-based page number and written under the mCache lock; it holds every loaded page
     * so the combined objects file can be rewritten in full.
     */
    protected HashMap<Integer,List<InteractiveObject>> mCacheForSave;

    protected int mIssueId;

    protected boolean mDbgEnabled = false;
    /**
     * A type with no entry counts as not highlighted.
     */
    protected HashMap<InteractiveObject.TYPE, Boolean> mHighlightObjectsByType = new HashMap<>();

    //PUBLIC PROPERTIES

    /**
     * Just get the singleton instance
     */
    public static synchronized InteractiveObjectsManager get() {
        // The first call reads the PDF directory and issue id from PdfReaderActivity, so the
        // activity must already exist; later calls return the same instance with those values
        // unchanged.
        if (mSingleton == null) {
            mSingleton = new InteractiveObjectsManager();

            // A single worker makes load, save and exit tasks run one at a time in submission
            // order, so a save queued before saveOnExit finishes before the process exits.
            mSingleton.mExecutor = Executors.newSingleThreadExecutor();

            File pdfDir = PdfReaderActivity.get().getPdfDir();
            mSingleton.mPdfDir = pdfDir;
            mSingleton.mIssueId = PdfReaderActivity.get().getPdfIssueId();

            mSingleton.mIODataDir = new File(pdfDir, INTERACTIVE_OBJECTS_DATA_DIR_NAME);
            mSingleton.mIOStateDataDir = new File(App.get().getBaseStorageDir(), INTERACTIVE_OBJECTS_STATE_DATA_DIR_NAME);

            if (!mSingleton.mIODataDir.exists()) {
                mSingleton.mIODataDir.mkdir();
            }


            DetectionParams dParams = DetectionParams.defaults();


            mSingleton.mIOFactory = new InteractiveObjectFactory(new CrosswordDetectorImplV1(dParams));

            mSingleton.mCache = new SparseArray<>();
            mSingleton.mCacheForSave = new HashMap<>();
            mSingleton.mDbgRenderer = new DbgRenderer();
            mSingleton.mRenderer = new InteractiveObjectsRenderer(App.get());

        }
        return mSingleton;
    }


    /**
     * We convert the bitmap to an artificial format/image that has a simple grayscale (0-255)
     * and is stored as a simple matrix that can be parsed/analyzed using java without Android
     *
     * @param bitmap
     * @return
     */
    public static int[][] bitmapToGrayscale(Bitmap bitmap) {
        int widht = bitmap.getWidth();
        int height = bitmap.getHeight();

        int[][] pixels = new int[height][widht];


        // Each pixel is read as packed ARGB and its three low-order bytes are averaged, dropping
        // alpha; e.g. 0xFF102030 gives (0x30+0x20+0x10)/3 = (48+32+16)/3 = 32.
        for (int row = 0; row < pixels.length; row++) {
            for (int col = 0; col < pixels[row].length; col++) {
                int pixel = bitmap.getPixel(col, row);
                int r = pixel & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = (pixel >> 16) & 0xff;
                r = ((r + g + b) / 3) & 0xff;
                pixels[row][col] = r;
            }
        }


        return pixels;
    }


    private File getSaveStateFile(InteractiveObject o) {
        // The cast requires the object's owner to be an InteractivePage, which the InteractivePage
        // constructor sets.
        InteractivePage pageObjs = (InteractivePage) o.getOwner();

        String hashFn = o.getHashString();

        // Names the file hash-issueId-pageNumber.json with a one-based page number, e.g. issue 7
        // and raw page 0 give "<hash>-7-1.json"; the state directory is created on demand.
        StringBuilder sb = new StringBuilder(hashFn).append('-').
                append(pageObjs.issueId).append('-').append((pageObjs.rawPageIdx + 1)).append(".json");

        if(!mIOStateDataDir.exists() || !mIOStateDataDir.isDirectory())
            mIOStateDataDir.mkdirs();

        return new File(mIOStateDataDir, sb.toString());
    }


    //------------------------------------------------------------------------------------------
    protected File getFileForPage(int pageIdx) {
        // One-based name in the per-PDF data directory, e.g. page index 0 maps to "1.json".
        return new File(mIODataDir, ((pageIdx + 1) + ".json"));
    }


    //////public ACCESSORS

    public boolean isDebugEnabled() {
        return mDbgEnabled;
    }

    public boolean isIOTypeHighlighted(InteractiveObject.TYPE type) {
        if (mHighlightObjectsByType.containsKey(type)) {
            return mHighlightObjectsByType.get(type);
        }
        return false;
    }

    public void setDebugEnabled(boolean is) {
        mDbgEnabled = is;

    }

    public void setIOTypeHighlighted(InteractiveObject.TYPE type, boolean isHighlighted) {
        mHighlightObjectsByType.put(type, isHighlighted);
    }

    /**
     * Essential method called by pdf viewers when they need the list of ineractive objects associated with
     * a certain page. Returns the cached page, or null after queueing a load task for it.
     *
     * @param pageIdx
     * @return
     */
    public InteractivePage getInteractivePage(int pageIdx) {
        InteractivePage iPage = null;

        // On a miss this queues a load with no bitmap, so the page can only come from its saved
        // JSON file; without that file nothing is cached until processPageImage supplies a bitmap.
        // Each miss queues another task.
        if(mCache != null)
            synchronized (mCache) {
                iPage =  mCache.get(pageIdx);
            }


        if(iPage == null) {
            InteractiveObjectsLoadTask task = new InteractiveObjectsLoadTask(null, pageIdx);
            mExecutor.execute(task);
        }

        return iPage;
    }


    protected Crossword.Cell mCurrEditedCell;
    protected Crossword.WORD_DIRECTION mCurrEditDirectionChangeArrow;

    /**
     * Marks the cell being edited; saves the previously edited crossword when the edit leaves it.
     */
    public void markEditedCell(Crossword.Cell cell, Crossword.WORD_DIRECTION wDir) {
        // Saves the old crossword only when editing stops (cell is null) or moves to another
        // crossword; moving between cells of the same crossword saves nothing.
        if(   mCurrEditedCell != null &&
                (cell == null || mCurrEditedCell.getParentCrossword() != cell.getParentCrossword()) ){
            //will need to save state of object to disk

            saveInteractiveObjectState(mCurrEditedCell.getParentCrossword());
        }

        mCurrEditedCell = cell;
        mCurrEditDirectionChangeArrow = wDir;


        // The renderer keeps its own copy of the edited cell and direction, so the next draw shows
        // the new selection.
        mRenderer.markEditedCell(mCurrEditedCell, mCurrEditDirectionChangeArrow);
    }


    //callbacks
    @Override
    public void onTileAvailable(PdfTileManager.Tile tile, boolean b) {

    }

    //METHODS
    public void processPageImage(final Bitmap pageBm, final int pageIdx) {

        //check if within mCache already
        InteractivePage pageObjs = null;

        // Already-loaded pages are skipped, so detection does not rerun for a cached page.
        synchronized (mCache) {
            pageObjs = mCache.get(pageIdx);
        }

        if(pageObjs != null)
            return;


        // The toast must be shown on the UI thread, while this method may be called from
        // elsewhere.
        PdfReaderActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PdfReaderActivity.get(), "WAIT - detecting/loading interactive objects...", Toast.LENGTH_LONG).show();
            }
        });




        // Passing the bitmap lets the task fall back to detection when no saved file exists.
        InteractiveObjectsLoadTask task = new InteractiveObjectsLoadTask(pageBm, pageIdx);
        mExecutor.execute(task);


    }


    public boolean saveOnExit() {

        // With nothing being edited, nothing is queued and no exit is triggered, and false is
        // returned; otherwise the whole page holding the edited crossword is saved and the task
        // then ends the process.
        if(mCurrEditedCell != null) {
            InteractivePage parentPage = (InteractivePage) mCurrEditedCell.getParentCrossword().getOwner();

            InteractivePageStateSaveTask task = new InteractivePageStateSaveTask(parentPage, true);

            mExecutor.execute(task);



            return true;
        }

        return false;
    }

    protected void saveInteractiveObjectState(InteractiveObject iObj) {

        InteractiveObjectStateSaveTask task = new InteractiveObjectStateSaveTask(iObj);
        mExecutor.execute(task);
    }


    ///////////////---------------------------------------------//////
    protected void saveInteractivePageState(InteractivePage page) {

        InteractivePageStateSaveTask task = new InteractivePageStateSaveTask(page, false);
        mExecutor.execute(task);
    }


    /**
     * Writes each given object's state to its own file named by getSaveStateFile.
     */
    public class InteractiveObjectStateSaveTask implements Runnable {

        protected InteractiveObject[] mIObjs;

        public InteractiveObjectStateSaveTask(InteractiveObject... o) {
            mIObjs = o;
        }

        @Override
        public void run() {

            // Each object is saved in its own try, so an exception skips only that object, and the
            // error is only printed.
            for(int i = 0; i < mIObjs.length; i++){
                try {

                    InteractiveObject iObj = mIObjs[i];

                    File stateFile = getSaveStateFile(iObj);

                    InteractiveObjectIO.saveObjectStateToJsonFile(stateFile, iObj);

                }catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
    }



    /**
     * Saves the state of every object on one page; when created for exit, the process is ended
     * after the saves.
     */
    public class InteractivePageStateSaveTask implements Runnable {
        protected InteractivePage mIPage;

        protected boolean mIsSaveOnExit;

        public InteractivePageStateSaveTask(InteractivePage iPage, boolean exit) {
            mIPage = iPage;
            mIsSaveOnExit = exit;
        }

        @Override
        public void run() {

            try {

                // The inner try lets one failing object be skipped without stopping the rest; the
                // outer try covers failures in walking the list itself.
                for(int i = 0; i < mIPage.objects.size(); i++){
                    try {

                    InteractiveObject iObj = mIPage.objects.get(i);

                    File stateFile = getSaveStateFile(iObj);

                    InteractiveObjectIO.saveObjectStateToJsonFile(stateFile, iObj);
                    }catch (Throwable th) {
                        th.printStackTrace();
                    }
                }


            }catch (Throwable th) {
                th.printStackTrace();
            }
            finally {

                // In finally, so with the exit flag the process ends even if every save failed.
                if(mIsSaveOnExit) {
                    System.exit(0);
                }
            }
        }
    }


    /**
     * Loads one page's objects, preferring the saved JSON file, and falls back to detecting them
     * in the bitmap when one was given.
     */
    public class InteractiveObjectsLoadTask implements Runnable {
        protected Bitmap mBitmap;
        protected int mRawPageIdx;


        public InteractiveObjectsLoadTask(Bitmap pageBm, int pageIdx) {
            mBitmap = pageBm;
            mRawPageIdx = pageIdx;
        }


        /**
         * saveAll is true only after fresh detection, so objects read from disk are not rewritten.
         */
        private void finalizeWithObjects(List<InteractiveObject> iObjs, boolean saveAll) {

            InteractivePage page = new InteractivePage(mIssueId, mRawPageIdx, iObjs);

            // Both maps are updated under the same lock that readers use, so a reader sees the
            // page only after both entries are in place.
            synchronized (mCache) {
                mCache.put(mRawPageIdx, page);
                mCacheForSave.put((page.rawPageIdx + 1), page.objects);
            }

            if(saveAll) {
                // Writes the per-page file and then the combined file of all pages loaded so far.
                InteractiveObjectIO.saveObjectsToJsonFile(getFileForPage(mRawPageIdx), iObjs);
                InteractiveObjectIO.saveInteractiveObjects(new File(mIODataDir,INTERACTIVE_OBJECTS_FILE_NAME), mCacheForSave);
            }


            //check state files exist for each object - enable/then load state
            for(int i = 0; i < iObjs.size(); i++) {

                InteractiveObject o = iObjs.get(i);

                File stateFile = getSaveStateFile(o);

                if(stateFile.exists() && stateFile.canRead()){
                    o.stateFromJson(InteractiveObjectIO.loadJsonFile(stateFile));
                }
            }

            mBitmap = null; //release the bitmap for garbage collection

            // Listeners receive the finished page through this event.
            EV.post(EV_INTERACTIVE_PAGE_LOADED, page);
        }


        @Override
        public void run() {
            try {


                //do we attempt to load them from disk first - to skip detection
                File dataFile = getFileForPage(mRawPageIdx);

                List<InteractiveObject> iObjs = null;

                if (dataFile.exists()) {
                    //try to load from file
                    iObjs = InteractiveObjectIO.loadObjectsFromFile(dataFile, mIOFactory);

                    // A null result is treated as an unreadable file; it is deleted so the next
                    // load does not retry it, and detection runs instead.
                    if (iObjs != null) {
                        //finalize and we skip the rest
                        finalizeWithObjects(iObjs, false);

                        return;

                    } else {
                        //file might be corrupt, delete it...
                        dataFile.delete();

                        //and continue..

                    }
                }


                //so apparently we need to do this from scratch...load image from scratch and detect
                //and begin detection
                if (mBitmap == null) {
                    return;
                }

                int[][] pageImgData = bitmapToGrayscale(mBitmap);

                // The grayscale matrix is all detection needs, so the bitmap reference is dropped
                // before the detection step.
                mBitmap = null;
                iObjs = mIOFactory.detectObjects(pageImgData);


                finalizeWithObjects(iObjs, true);

            }catch(Throwable th) {
                // Any failure is only logged, leaving the page uncached so a later request can try
                // again.
                Log.e(TAG, "InteractiveObjectsLoadTask.run()", th);
            }
        }
    }


    /**
     * A convenience class that groups the interactive objects for a specific page into a single
     * load/save entity for convenience
     */
    public class InteractivePage {
        //PROPERTIES
        public final int issueId;
        public final int rawPageIdx;
        public final List<InteractiveObject> objects;

        protected InteractivePage(int issueId, int pageRawIdx, List<InteractiveObject> iObjects) {
            this.issueId = issueId;
            this.rawPageIdx = pageRawIdx;
            this.objects = iObjects;


            // Setting the owner on each object is what lets getSaveStateFile and saveOnExit find
            // the issue id and page for an object.
            for(InteractiveObject iObj : objects) {
                iObj.setOwner(this);
            }
        }


        public void draw(Canvas canvas, PdfView pdfView, boolean isFullyDrawn, boolean isTiledZoomedIn, boolean fromThumbView) {
            // The debug overlay is drawn first, so the regular rendering is painted over it.
            if(mDbgEnabled)
                mDbgRenderer.drawObjects(canvas, objects);

            mRenderer.drawObjects(canvas, objects);
        }


        public List<InteractiveObject> objectsAtScaledCoords(float sx, float sy, boolean inclActivated){
            List<InteractiveObject> iObjs = new ArrayList<>();

            // Returns an empty list when nothing is hit; objects of other types are skipped even
            // when they contain the point.
            for(InteractiveObject iObj : objects) {
                if(iObj.containsScaledCoords(sx, sy, inclActivated)) {

                    //only crosswords are returned
                    if(iObj.getType() != InteractiveObject.TYPE.CROSSWORD )
                        continue;

                    iObjs.add(iObj);
                }
            }

            return iObjs;
        }


        public void setupScale(int width, int height) {
            // Passes the same width and height to every object on the page.
            for(int i = 0; i < objects.size(); i++) {
                InteractiveObject o = objects.get(i);
                o.setupScale(width, height);
            }
        }

    }



}
