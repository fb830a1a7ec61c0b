/*
 * A pages-map factory that first tries the inherited loader and, when that gives null, builds an
 * HTML pages map from content.xml in the map directory. The XML root supplies version, date and
 * id, which are stored on the factory. Each page element becomes an HtmlPage holding its page file
 * and its article files, both resolved against the map directory. Any failure while building the
 * HTML map is printed and turns into a null result.
 */
package com.obnomex.munchenmerkur;

import com.obnomex.pdf.PdfPPDPagesMapFactory;
import com.obnomex.pdf.engine.PPDPagesMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MMPPDPagesMapFactory extends PdfPPDPagesMapFactory {

	protected String mDate;
	protected String mId;
	protected String mVersion;
	
	public MMPPDPagesMapFactory() {
		super();
	}
	
	@Override
	public PPDPagesMap loadPagesMap(File mapDir) {
		PPDPagesMap map = super.loadPagesMap(mapDir);
		if (map != null) 
			return map;
		
		try {
			// The constructor throws IllegalArgumentException when content.xml is missing, and
			// parser exceptions on unreadable XML; the catch below turns all of them into null.
			return new RHPHtmlPPDPagesMap(mapDir);
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return null;
	}
	
	protected class RHPHtmlPPDPagesMap extends PPDPagesMap {
	
		public RHPHtmlPPDPagesMap(File mapDir) throws IOException, ParserConfigurationException, SAXException {
			mPdfDir = mapDir;

			String tocXMLFileName = "content.xml";
			File tocFile = new File(mapDir, tocXMLFileName);
			if (!tocFile.exists())
				throw new IllegalArgumentException("RHPHtmlPPDPagesMap: tocXmlFile("+tocFile.getAbsolutePath()+") does not exist");
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			FileInputStream tocIn = new FileInputStream(tocFile);
			Document doc;
			try {
				doc = dbf.newDocumentBuilder().parse(tocIn);
			} finally {
				tocIn.close();
			}
			Element docElm = doc.getDocumentElement();
			// These are written to the enclosing factory, so the map loaded last determines their
			// values.
			MMPPDPagesMapFactory.this.mVersion = docElm.getAttribute("version");
			MMPPDPagesMapFactory.this.mDate = docElm.getAttribute("date");
			MMPPDPagesMapFactory.this.mId = docElm.getAttribute("id");
			
			// pages
			NodeList pages = docElm.getElementsByTagName("page");
			// getElementsByTagName matches page elements at any depth, and both arrays get one
			// slot per match, in document order.
			mPageCount = pages.getLength();
			mPagesAvailable = new boolean[mPageCount];
			mPages = new PPDPage[mPageCount];
			for (int i = 0; i < pages.getLength(); i++) {
				Element page = (Element) pages.item(i);
				String artNrStr = page.getAttribute("nr");
				String title = page.getAttribute("title");
				String type = page.getAttribute("type");
				String path = page.getAttribute("path");
				
				// Each page is numbered by its position in content.xml: i as the raw index and i+1
				// as the base class's second argument.
				HtmlPage info = new HtmlPage(i, path);
				mPages[i] = info;

				// articles
				NodeList articles = page.getElementsByTagName("article");
				for (int j = 0; j < articles.getLength(); j++) {
					Element article = (Element) articles.item(j);
					if (article != null) {
						info.addArticle(article.getAttribute("path"));
					}
				}
			}

			
		}

		class HtmlPage extends PPDPagesMap.PPDPage {
			File pageFile;
			List articleFiles = new ArrayList();
			
			/**
			 * Null or empty paths are ignored, so an article without a path adds no file to check.
			 */
			void addArticle(String articleFilePath) {
				if (articleFilePath != null && articleFilePath.length() > 0)
					articleFiles.add(new File(RHPHtmlPPDPagesMap.this.mPdfDir, articleFilePath));
			}
			
			
			protected HtmlPage(int pdfPageIdx, String pageFilePath) {
				super(pdfPageIdx, pdfPageIdx+1);
				pageFile = new File(RHPHtmlPPDPagesMap.this.mPdfDir, pageFilePath);
			}

			@Override
			public boolean verifyAndPreparePage() {
				// A page path containing "http:" is marked ready at once, with no file checks.
				if (pageFile.getAbsolutePath().contains("http:")) {
					mPdfDataReady = true;
					RHPHtmlPPDPagesMap.this.mPagesAvailable[mRawPageIdx] = mPdfDataReady;
					return true;
				}
				// Returns false at the first missing file, which leaves the page's ready flag and
				// its availability slot unchanged.
				if (!pageFile.exists())
					return false;
				for (File f: (List<File>)articleFiles) {
					if (!f.exists())
						return false;
				}
				// Readiness is recorded both on the page and in the map's availability array at
				// this page's raw index.
				mPdfDataReady = true;
				RHPHtmlPPDPagesMap.this.mPagesAvailable[mRawPageIdx] = mPdfDataReady;
				return true;
				
			}
			
		}
	}
}
