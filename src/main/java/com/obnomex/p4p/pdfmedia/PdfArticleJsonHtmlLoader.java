/*
 * Builds article HTML from a template file by replacing "{{name}}" placeholders with values from a
 * content provider, then shows it in a WebView. The constructor loads the template, preferring
 * index.html over template.html, rewrites its base-URL token and scans it once into an ordered
 * list of TemplateBlocks. Each Article walks those blocks against its provider. loadToWebView
 * caches articles by the provider's unique key, so each article is substituted only once. The
 * font-size index is shared through mCurrFontSize, so a newly built Article starts at the size
 * last applied to any article.
 */
package com.obnomex.p4p.pdfmedia;

import android.util.Log;
import android.webkit.WebView;

import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfArticleJsonHtmlLoader {

    private static final String LOG_TAG = PdfArticleJsonHtmlLoader.class.getSimpleName();

    public static final String TEMPLATE_FILE_NAME = "template.html";
    public static final String TEMPLATE_FILE_NAME_INDEX = "index.html";

    /**
     * Matches a placeholder: "{{", then any run of characters other than angle or curly brackets,
     * then "}}".
     */
    public static final String TEMPLATE_PARAM_REGEX = "\\{\\{[^<>{}]*\\}\\}";
    /**
     * Format string: with jsonKey "title" it yields the regex \{\{title\}\}, which matches the
     * literal placeholder. The key is inserted as it is, without escaping.
     */
    public static final String TEMPLATE_PARAM_BLOCK_REGEX = "\\{\\{%1$s\\}\\}";
    public static final String TEMPLATE_IMAGE = "{{image}}";
    /**
     * Matches a whole img element whose src is the image placeholder, plus an optional closing
     * tag, so a missing image removes the element instead of leaving an empty src.
     */
    public static final String TEMPLATE_IMAGE_P_REGEX = "<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?";
    /**
     * Used to replace the document's "</html>", which puts the style element just before the
     * closing tag; a template without "</html>" gets no font size.
     */
    public static String TEMPLATE_FONT_SIZE = "<style type='text/css'>body { font-size:%1$s; }</style></html>";

    protected File mTemplateDir;
    protected File mTemplateFile;

    protected File mPdfMediaDir;
    protected String mPathToTemplate;
    protected String mPathToPdfMediaDir;

    protected String mTemplateHtml;
    protected String mImgTemplateHtml;
    protected List<TemplateBlock> mTemplateHtmlBlocks;

    protected Pattern mBlockPattern = null;

    protected String[] mFontSizes;
    protected int mCurrFontSize = 0;

    /**
     * Keyed by the provider's getUniqueKey(); entries are never removed here, and a cached Article
     * keeps the HTML it was built with.
     */
    protected HashMap<Object, Article> mArticlesCache = new HashMap<Object, Article>();
    private HashMap<String, String> customTagHashMap = null;

    public interface PdfArticleJsonHtmlContentProvider {
        Object getUniqueKey();

        String getContent(String paramName);
    }

    public class Article {

        protected int mFontSizeUsed = -1;

        protected String mHtml;
        protected String mHtmlWithFontSize;

        /**
         * Starts from the loader's current template and applies each block in template order, each
         * step working on the result of the previous one.
         */
        public Article(PdfArticleJsonHtmlContentProvider pdfArticleJsonHtmlContentProvider) {
            String out = null;
            this.mHtml = mTemplateHtml;
            for (int i = 0; i < mTemplateHtmlBlocks.size(); ++i) {
                TemplateBlock b = mTemplateHtmlBlocks.get(i);
                String src = pdfArticleJsonHtmlContentProvider.getContent(b.jsonKey);
                if (b.htmlKey.equals(TEMPLATE_IMAGE)) {
                    if (src != null && !src.isEmpty()) {
                        // Absolute web URLs and inline data images are inserted unchanged;
                        // anything else is taken as a path relative to the media directory.
                        if (src.startsWith("http://") || src.startsWith("https://") || src.startsWith("data:image")) {
                            out = mHtml.replace(b.htmlKey, src);
                        } else {
                            File img = new File(mPdfMediaDir, src);
                            if (img.exists()) {
                                out = mHtml.replace(b.htmlKey, "file://" + img.getAbsolutePath());
                            } else {
                                out = mHtml.replaceAll(TEMPLATE_IMAGE_P_REGEX, "");
                            }
                        }
                    } else {
                        out = mHtml.replaceAll(TEMPLATE_IMAGE_P_REGEX, "");
                    }
                } else {
                    // Null means the provider has no value: a mapped custom tag supplies one,
                    // otherwise the placeholder is deleted. An empty but non-null value also
                    // deletes it, through the literal replace below.
                    if (src == null) {
                        if (customTagHashMap != null && customTagHashMap.containsKey(b.jsonKey)) {
                            // quoteReplacement keeps any "$" or "\" in the custom value literal; a
                            // key mapped to null removes the placeholder.
                            out = mHtml.replaceAll(String.format(TEMPLATE_PARAM_BLOCK_REGEX, b.jsonKey), customTagHashMap.get(b.jsonKey) != null ? Matcher.quoteReplacement(customTagHashMap.get(b.jsonKey)) : "");
                        } else {
                            out = mHtml.replaceAll(b.htmlBlockRegex, "");
                        }
                    } else {
                        out = mHtml.replace(b.htmlKey, src);
                    }
                }

                mHtml = out;
            }

            // Applies the loader-wide index, so the article has its font-size HTML ready as soon
            // as it is built.
            setFontSize(mCurrFontSize);
        }

        public String getHtml(boolean withFontSize) {
            if (withFontSize) {
                return mHtmlWithFontSize;
            } else {
                return this.mHtml;
            }
        }

        /**
         * fontSize is an index into mFontSizes, not a size, and an out-of-range index throws. The
         * HTML is rebuilt only when the index changes or none was built yet. With sizes
         * {"14px","18px"} and index 1, the style reads "body { font-size:18px; }". It also updates
         * the loader's current index.
         */
        public void setFontSize(int fontSize) {
            if (this.mFontSizeUsed != fontSize || this.mHtmlWithFontSize == null) {
                this.mHtmlWithFontSize = mHtml.replace("</html>", String.format(TEMPLATE_FONT_SIZE, mFontSizes[fontSize]));
                this.mFontSizeUsed = fontSize;
                mCurrFontSize = fontSize;
            }

        }

    }

    /**
     * One placeholder occurrence in the template. A placeholder written twice yields two blocks;
     * the first replace removes every occurrence, so the second finds nothing.
     */
    class TemplateBlock {
        String jsonKey;
        String htmlKey;
        String htmlBlockRegex;

        TemplateBlock(Matcher matcher) {
            this.htmlKey = matcher.toMatchResult().group();
            // Strips the two braces on each side: "{{title}}" gives jsonKey "title".
            this.jsonKey = htmlKey.substring(2, htmlKey.length() - 2);
            this.htmlBlockRegex = String.format(TEMPLATE_PARAM_BLOCK_REGEX, jsonKey);
        }

        @Override
        public String toString() {
            return "Block [jsonKey=" + jsonKey + ", htmlKey=" + htmlKey
                    + ", htmlBlockRegex=" + htmlBlockRegex + "]" ;
        }
    }

    public PdfArticleJsonHtmlLoader(File templateDir, File pdfMediaDir, String[] fontSizes, int initialFontSizeIdx) {
        this.mTemplateDir = templateDir;
        this.mPathToTemplate = "file://" + mTemplateDir.getAbsolutePath() + "/";
        mTemplateFile = new File(templateDir, TEMPLATE_FILE_NAME_INDEX);
        if (!mTemplateFile.exists()) {
            mTemplateFile = new File(templateDir, TEMPLATE_FILE_NAME);
        }

        this.mPdfMediaDir = pdfMediaDir;
        this.mPathToPdfMediaDir = "file://" + mPdfMediaDir.getAbsolutePath() + "/";

        mFontSizes = fontSizes;
        mCurrFontSize = initialFontSizeIdx;

        mTemplateHtml = TextUtils.loadTextFile(mTemplateFile);
        // Done before extractBlocks so this token becomes the template directory's file URL
        // instead of a content placeholder.
        mTemplateHtml = mTemplateHtml.replace("{{AV_TEMPLATE_BASE_URL}}/", mPathToTemplate);
        mTemplateHtmlBlocks = extractBlocks(mTemplateHtml);

        // Format string: %1$s is the image source, and each "%%" becomes a literal "%" after
        // formatting.
        mImgTemplateHtml = "<img style=\"width: 100%%;max-height: 100%%\" src=\"%1$s\"/>";
    }

    public List<TemplateBlock> extractBlocks(String templateHtml) {
        // The pattern is compiled on first use and reused for later templates.
        if (mBlockPattern == null) {
            mBlockPattern = Pattern.compile(TEMPLATE_PARAM_REGEX);
        }

        Matcher m = mBlockPattern.matcher(templateHtml);
        ArrayList<TemplateBlock> ret = new ArrayList<TemplateBlock>();
        while (m.find()) {
            TemplateBlock b = new TemplateBlock(m);
            ret.add(b);
        }
        return ret;
    }

    public Article getCachedArticleByUniqueId(Object id) {
        return this.mArticlesCache.get(id);
    }

    public File getPdfMediaDir() {
        return this.mPdfMediaDir;
    }

    public String getTemplateHtml() {
        return mTemplateHtml;
    }

    /**
     * Builds or reuses the cached Article, applies fontSize, and loads the HTML into view when one
     * is given; with a null view it only prepares the article. Any failure, such as a bad font
     * index or an unreadable template, is logged and returns null.
     */
    public Article loadToWebView(PdfArticleJsonHtmlContentProvider pdfArticleJsonHtmlContentProvider, WebView view, int fontSize) {
        Article article = null;
        try {
            article = this.mArticlesCache.get(pdfArticleJsonHtmlContentProvider.getUniqueKey());
            if (article == null) {
                article = new Article(pdfArticleJsonHtmlContentProvider);
                this.mArticlesCache.put(pdfArticleJsonHtmlContentProvider.getUniqueKey(), article);
            }

            article.setFontSize(fontSize);
            // A static flag decides whether relative URLs in the HTML resolve against the template
            // directory or the media directory.
            String baseUrl = PdfArticleViewActivity.USE_HTML_TEMPLATE_DIR_AS_BASE_URL ? mPathToTemplate : mPathToPdfMediaDir;
            if (view != null) {
                view.loadDataWithBaseURL(baseUrl, article.mHtmlWithFontSize, "text/html", "utf-8", null);
            }
        } catch (Throwable th) {
            Log.d(LOG_TAG, "loadToWebView ERROR", th);
            return null;
        }
        return article;
    }

    /**
     * Affects only Articles built afterwards; cached ones keep their substitutions.
     */
    public void setCustomTagHashMap(HashMap<String, String> customTagHashMap) {
        this.customTagHashMap = customTagHashMap;
    }

    /**
     * Changes the template text used by later Articles; the block list built in the constructor
     * stays as it was.
     */
    public void setTemplateHtml(String templateHtml) {
        this.mTemplateHtml = templateHtml;

    }
}
