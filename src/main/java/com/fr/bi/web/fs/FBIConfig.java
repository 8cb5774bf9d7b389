/*
 * Holds display settings for the platform's web front end and persists them in FBIConfig.xml
 * through XMLFileManager. readXML takes the root attributes and child nodes, which hold embedded
 * background and title images and a map from node ids to icon image names; writeXML emits the same
 * structure back. One lazily loaded instance is shared through getInstance, and an
 * environment-change listener clears it so the file is reread. The node-image methods change the
 * map, write 200x140 jpg thumbnails under the environment's resources/icons directory, and then
 * write the shared instance back through the current environment.
 */
package com.fr.bi.web.fs;

import com.fr.base.FRContext;
import com.fr.cache.Attachment;
import com.fr.cache.AttachmentSource;
import com.fr.file.XMLFileManager;
import com.fr.general.ComparatorUtils;
import com.fr.general.GeneralContext;
import com.fr.general.xml.GeneralXMLTools;
import com.fr.stable.EnvChangedListener;
import com.fr.stable.StringUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Canvas;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class FBIConfig extends XMLFileManager {
	private static final String XML_TAG = "fbiConfig";
	private String bgColor;
	private String titleImageID4FS;
	private int chartStyle = 0;
	private String defaultColor;
	private int defaultStyle = 0;
	private int plateFormStyle = 0;
	public int getPlateFormStyle() {
		return plateFormStyle;
	}

	public void setPlateFormStyle(int plateFormStyle) {
		this.plateFormStyle = plateFormStyle;
	}

	public int getDefaultStyle() {
		return defaultStyle;
	}

	public void setDefaultStyle(int defaultStyle) {
		this.defaultStyle = defaultStyle;
	}

	public String getDefaultColor() {
		return defaultColor;
	}

	public void setDefaultColor(String defaultColor) {
		this.defaultColor = defaultColor;
	}

	public int getChartStyle() {
		return chartStyle;
	}

	public void setChartStyle(int chartStyle) {
		this.chartStyle = chartStyle;
	}

	public String getBackgroundColor(){
		return bgColor;
	}
	
	public void setBackgroundColor(String bgColor){
		this.bgColor = bgColor;
	}
	
	public String getTitleImageID4FS() {
		return this.titleImageID4FS;
	}

	public void setTitleImageID4FS(String titleImageID4FS) {
		this.titleImageID4FS = titleImageID4FS;
	}

	
	/**
	 * Read without a lock in getInstance, so it is volatile; null means nothing is loaded yet.
	 */
	private static volatile FBIConfig SC = null;

	/**
	 * When nothing is loaded, refreshFBIConfig builds the instance and reads the file under the
	 * class lock before publishing it.
	 */
	public static FBIConfig getInstance() {
		if (SC != null) {
			return SC;
		}
		refreshFBIConfig();
		return SC;
	}

	/**
	 * Dropping the instance makes the next getInstance build a fresh one from the file.
	 */
	public static void release() {
		SC = null;
	}
	
	static {
		// Switching environments releases the instance, so the settings of the new environment are
		// read on next use.
		GeneralContext.addEnvChangedListener(new EnvChangedListener() {
			@Override
			public void envChanged() {
				release();
			}
		});
	}

	private static void refreshFBIConfig() {
		synchronized (FBIConfig.class) {
			// An existing instance is reused and refilled in place; otherwise a new one is
			// created. SC is set only after readXMLFile has filled it through readXML.
			FBIConfig config = SC == null ? new FBIConfig() : SC;
			config.readXMLFile();
			SC = config;
		}
	}

	/**
	 * Callback for the children of nodeImages. Each "node" child adds id to image name; a missing
	 * id maps under key 0, a missing image stores null, and a repeated id keeps the last value.
	 */
	private XMLReadable getNodeImagesReader() {
		return new XMLReadable() {
			@Override
			public void readXML(XMLableReader reader) {
				if (reader.isChildNode()) {
					long id = 0;
					String imageName = null;
					if (ComparatorUtils.equals("node", reader.getTagName())) {
						id = reader.getAttrAsLong("id", 0);
						imageName = reader.getAttrAsString("image", null);
						nodeImages.put(id, imageName);
					}
				}
			}
		};
	}

	/**
	 * Attribute defaults: backgroundColor and defaultColor become "", the ints become 0 and isDark
	 * becomes false. A missing loginTitle stays null, so getLoginTitle4FS falls back to its
	 * default.
	 */
	private void readAttr(XMLableReader reader){
		this.loginTitle4FS = reader.getAttrAsString("loginTitle", null);
		this.isDark = reader.getAttrAsBoolean("isDark",false);
		this.bgColor=reader.getAttrAsString("backgroundColor","");
		this.setLoginTitle4FS(reader.getAttrAsString("loginTitle", null));
		this.setChartStyle(reader.getAttrAsInt("chartStyle", 0));
		this.setDefaultColor(reader.getAttrAsString("defaultColor", ""));
		this.setDefaultStyle(reader.getAttrAsInt("defaultStyle", 0));
		this.setPlateFormStyle(reader.getAttrAsInt("plateFormStyle", 0));
	}
	
	/**
	 * BGImage and titleImageID carry an id attribute and embedded bytes. Only when the id is not
	 * blank and bytes are present is the id stored and the bytes registered as an Attachment under
	 * that same id, which is where the write methods later fetch them from.
	 */
	private void readChild(XMLableReader reader){
		String tagName = reader.getTagName();
		if (ComparatorUtils.equals("BGImage", tagName) || ComparatorUtils.equals("titleImageID", tagName)) {
			String imageId = reader.getAttrAsString("id", null);
			byte[] imageData = GeneralXMLTools.readByteArray(reader);
			if (StringUtils.isNotBlank(imageId) && imageData != null) {
				if (ComparatorUtils.equals("BGImage", tagName)) {
					this.setBgImageID4FS(imageId);
				} else {
					this.setTitleImageID4FS(imageId);
				}
				AttachmentSource.putAttachment(imageId, new Attachment(imageId, "image", imageId, imageData));
			}
		} else if (ComparatorUtils.equals("nodeImages", tagName)) {
			reader.readXMLObject(this.getNodeImagesReader());
		}
	}
	
	@Override
	public void readXML(XMLableReader reader) {
		if(reader.isAttr()){
			readAttr(reader);
		}
		if(reader.isChildNode()){
			readChild(reader);
		} 
	}
	
	/**
	 * Synchronized like the node-image mutators on the same instance. The nodeImages tag is
	 * written only when the map has entries.
	 */
	private synchronized void writeNodeImagesXML(XMLPrintWriter writer){
		Set<Long> ks = nodeImages.keySet();
		if (!ks.isEmpty()) {
			writer.startTAG("nodeImages");
			for (Long k : ks) {
				writer.startTAG("node");
				writer.attr("id", k.longValue());
				writer.attr("image", nodeImages.get(k));
				writer.end();
			}
			writer.end();
		}
	}
	
	private void writeBGImageIDXML(XMLPrintWriter writer){
		if (StringUtils.isNotBlank(this.getBgImageID4FS())) {
			writer.startTAG("BGImage");
			writer.attr("id", this.getBgImageID4FS());
			// Fetches the bytes by id from AttachmentSource, so this relies on the attachment
			// still being registered there.
			GeneralXMLTools.writeByteArray(writer, AttachmentSource.getAttachment(this.getBgImageID4FS()).getBytes());
			writer.end();
		}
	}
	
	private void writeTitleImageIDXML(XMLPrintWriter writer){
		if (StringUtils.isNotBlank(this.getTitleImageID4FS())) {
			writer.startTAG("titleImageID");
			writer.attr("id", this.getTitleImageID4FS());
			GeneralXMLTools.writeByteArray(writer, AttachmentSource.getAttachment(this.getTitleImageID4FS()).getBytes());
			writer.end();
		}
	}
	
	/**
	 * Writes the raw field, so the "FineBI" fallback of getLoginTitle4FS is never persisted; a
	 * null title is simply omitted.
	 */
	private void writeLoginTitleURLXML(XMLPrintWriter writer){
		if(null != loginTitle4FS){
			writer.attr("loginTitle", loginTitle4FS);
		}
	}
	
	@Override
	public String fileName() {
		return "FBIConfig.xml";
	}

	@Override
	public void writeXML(XMLPrintWriter writer) {
		// Every attribute is written before the first child tag is opened. writeLoginTitleURLXML
		// emits an attribute, not a tag, so it belongs in this group.
		writer.startTAG(XML_TAG);
		writeLoginTitleURLXML(writer);
		if(StringUtils.isNotBlank(this.getBackgroundColor())){
			writer.attr("backgroundColor",this.getBackgroundColor());
		}
		writer.attr("isDark",isDark);
		writer.attr("chartStyle",this.chartStyle);
		writer.attr("defaultStyle",this.defaultStyle);
		writer.attr("defaultColor",this.defaultColor);
		writer.attr("plateFormStyle",this.plateFormStyle);
		writeNodeImagesXML(writer);
		writeBGImageIDXML(writer);
		writeTitleImageIDXML(writer);
		writer.end();
	}
	
	private String bgImageID4FS;
	private String loginTitle4FS;
	
	public String getBgImageID4FS() {
		return this.bgImageID4FS;
	}

	public void setBgImageID4FS(String bgImageID4FS) {
		this.bgImageID4FS = bgImageID4FS;
	}

	public String getLoginTitle4FS() {
		// Blank or null titles fall back to "FineBI"; getRealLoginTitle4FS returns the stored
		// value, which may be null.
		if (StringUtils.isBlank(this.loginTitle4FS)) {
			return "FineBI";
		}
		return this.loginTitle4FS;
	}

	public String getRealLoginTitle4FS(){
		return this.loginTitle4FS;
	}

	public void setLoginTitle4FS(String loginTitle4FS) {
		this.loginTitle4FS = loginTitle4FS;
	}

	private Map<Long, String> nodeImages = new HashMap<>();

	/**
	 * Returns the live map, so changes made through it bypass the synchronized mutators and are
	 * not persisted by themselves.
	 */
	public Map<Long, String> getNodesImageMap() {
		return this.nodeImages;
	}

	public String getNodeImageId(long x) {
		return (String) this.nodeImages.get(Long.valueOf(x));
	}

	/**
	 * Resolves resources/icons/<image name>.jpg and reads it. Returns null when the id has no
	 * entry, the name resolves outside the icons directory, or the file does not exist.
	 */
	public RenderedImage getNodeImage(long id) throws IOException {
		if (this.nodeImages.containsKey(id)) {
			String iconsPath = FRContext.getCurrentEnv().getPath() + File.separator + "resources" + File.separator + "icons";
			File file = resolveIconFile(iconsPath, this.nodeImages.get(Long.valueOf(id)));
			if (file != null && file.exists()) {
				return ImageIO.read(file);
			}
		}
		return null;
	}

	/**
	 * The icon file is named by image id, not node id, so only the map key moves. Any mapping
	 * already under newId is replaced. Nothing is persisted when oldId is absent.
	 */
	public synchronized void changeNodeImageId(long oldId, long newId) throws Exception {
		if (this.nodeImages.containsKey(Long.valueOf(oldId))) {
			String imageId = (String) this.nodeImages.get(Long.valueOf(oldId));
			this.nodeImages.remove(Long.valueOf(oldId));

			this.nodeImages.put(Long.valueOf(newId), imageId);
			FRContext.getCurrentEnv().writeResource(getInstance());
		}
	}

	public synchronized void removeNodeImage(long id) throws Exception {
		if (this.nodeImages.containsKey(Long.valueOf(id))) {
			this.nodeImages.remove(Long.valueOf(id));
			FRContext.getCurrentEnv().writeResource(getInstance());
		}
	}

	/**
	 * A null, empty or literal "null" image id removes the mapping. Otherwise the path is checked,
	 * the mapping is stored, the attachment bytes are decoded, the decoder is waited on, and the
	 * image is cropped and scaled to 200x140 and written as jpg. Image failures are only printed,
	 * so the mapping remains. The config is written back in every case.
	 */
	public synchronized void addNodeImage(long id, String imageId) throws Exception {
		if ((imageId == null) || (imageId.length() == 0) || (ComparatorUtils.equals(imageId, "null"))) {
			if (this.nodeImages.containsKey(Long.valueOf(id))) {
				this.nodeImages.remove(Long.valueOf(id));
			}
		} else {
			String path = FRContext.getCurrentEnv().getPath() + File.separator + "resources" + File.separator + "icons";
			File target = resolveIconFile(path, imageId);
			if (target == null) {
				throw new IllegalArgumentException("Invalid image id: " + imageId);
			}
			this.nodeImages.put(Long.valueOf(id), imageId);
			File file = new File(path);
			if (!file.exists()) {
				// mkdir creates only the last directory level, so the environment's resources
				// directory must already exist.
				file.mkdir();
			}
			Attachment a = null;
			try {
				a = AttachmentSource.getAttachment(imageId);
			} catch (NullPointerException ne) {
				a = null;
			}
			if (a != null) {
				Image img = Toolkit.getDefaultToolkit().createImage(a.getBytes());
				try {
					MediaTracker tracker = new MediaTracker(new Canvas());
					tracker.addImage(img, 0);
					tracker.waitForAll();
					BufferedImage bufferedImage = equimultipleConvert(
							200.0F, 140.0F, toBufferedImage(img));
					ImageIO.write(bufferedImage, "jpg", target);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		FRContext.getCurrentEnv().writeResource(getInstance());
	}

	/**
	 * Both paths are canonicalized before comparing. For example, imageId "../x" resolves to x.jpg
	 * beside the icons directory, not inside it, and yields null.
	 */
	private static File resolveIconFile(String dir, String imageId) throws IOException {
		if (imageId == null) {
			return null;
		}
		File base = new File(dir).getCanonicalFile();
		File target = new File(base, imageId + ".jpg").getCanonicalFile();
		return target.toPath().startsWith(base.toPath()) ? target : null;
	}
	
	private static BufferedImage toBufferedImage(Image image) {
		if ((image instanceof BufferedImage)) {
			return (BufferedImage) image;
		}
		// Passing the image through ImageIcon waits for it to load, so getWidth and getHeight
		// return real sizes instead of -1.
		image = new ImageIcon(image).getImage();
		BufferedImage bimage = null;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		try {
			GraphicsDevice gs = ge.getDefaultScreenDevice();
			GraphicsConfiguration gc = gs.getDefaultConfiguration();
			// The third argument 1 is Transparency.OPAQUE. When no screen is available the
			// HeadlessException is ignored, and a plain TYPE_INT_RGB image is built below.
			bimage = gc.createCompatibleImage(image.getWidth(null),
					image.getHeight(null), 1);
		} catch (HeadlessException localHeadlessException) {
		}
		if (bimage == null) {
			bimage = new BufferedImage(image.getWidth(null),
					image.getHeight(null), 1);
		}
		Graphics g = bimage.createGraphics();

		g.drawImage(image, 0, 0, null);
		g.dispose();

		return bimage;
	}

	// Crops the image around its centre to the target aspect ratio, then scales it to the target size.
	private static BufferedImage equimultipleConvert(float width,
			float heigth, BufferedImage b) {
		// Target aspect ratio; for 200x140 it is about 1.4286.
		float ft = width / heigth;

		float bf = (float) b.getWidth() / b.getHeight();
		float imageC;
		float imageK;
		// Wider than the target keeps the full height and trims the width; otherwise it keeps the
		// full width and trims the height. For a 400x200 source, bf is 2, so imageC is about
		// 285.7, imageK is 200, and the crop starts at x 57, y 0 with a size of 285x200.
		if (bf > ft) {
			imageC = b.getHeight() * ft;
			imageK = b.getHeight();
		} else {
			imageC = b.getWidth();
			imageK = b.getWidth() / ft;
		}

		b = b.getSubimage((int) ((b.getWidth() - imageC) / 2.0D),
				(int) ((b.getHeight() - imageK) / 2.0D), (int) imageC,
				(int) imageK);

		BufferedImage targetImage = new BufferedImage((int) width, (int) heigth,
				1);

		// Hint 1 is Image.SCALE_DEFAULT. The result is drawn at the origin of the opaque RGB
		// target with no transform.
		Image targetImagescale = b.getScaledInstance((int) width, (int) heigth,
				1);

		targetImage.createGraphics().drawImage(targetImagescale, null,
				null);

		return targetImage;
	}

	/**
	 * Read from the isDark attribute with a default of false, and always written back.
	 */
	private boolean isDark = false;

	public boolean isDark() {
		return this.isDark;
	}

	public void setDark(boolean isDark) {
		this.isDark = isDark;
	}
}
