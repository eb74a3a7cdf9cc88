/*
 * ImageJ plugin filter that takes a mask image, passes its pixels to xDisconnectParticles to split
 * particles at narrowings and label them, and shows the labels as a new RGB or gray image. setup
 * shows the parameter dialog, and dialogItemChanged copies every entry into static fields. ImageJ
 * then calls run once, or once per slice when the whole stack is processed. run has imageInput
 * convert the slice into the shared int buffer idata, calculateDisconnect build a label image, and
 * imageOutput show it or add it to a result stack. In 3D mode the slices are first gathered into
 * one volume buffer and processed at the last call, while a Swing timer shows the library's
 * progress text.
 */
import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.AWTEvent;
import java.awt.Choice;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import javax.swing.Timer;

import xjava.particle.xDisconnectParticles;
import xjava.utilities.xIJprintln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xInputArgs;
import xjava.utilities.xNonBlockingGenericDialog;
import xjava.utilities.xRandomRGB;

/**
 * Acts as the filter, as the listener that reads the dialog, and as the listener for the status
 * timer; its instance fields carry state across the per-slice run calls of one execution.
 */
public class xDisconnect_Particles implements PlugInFilter, DialogListener, ActionListener{

    /**
     * Parameters are static, so the last values entered are the dialog defaults for the next run;
     * IJ.register in showDialog keeps the class loaded.
     */
    private static double    kval = 0.5;
    private static boolean doRGB = true;
    private static double[] dxyz = {1,1,1};
	private static String   sigma = "";
	private static double[] dsigma = null;
	private static int minHole,minPart;
    private static boolean adjBorder = false;
    private static boolean algoTwo = false;
    
    private static boolean processStack = false;
    private static String[] evalType = {"2D, each slice separately","3D volumetric processing"};
    private static int  evalTypeIndex = 0;    

    private GenericDialog gd;
    /**
     * Set from the image in setup; the stack-only dialog items exist only when this is above 1,
     * and dialogItemChanged must read them under the same condition.
     */
    private int      stackSize = 1;
    /**
     * Counts imageInput calls, starting at 1, so it is the 1-based number of the slice handled
     * now.
     */
    private int        stackID = 0;
    private ImagePlus     ima = null;
    private ImageStack  stack = null;	
    private ImageStack nstack = null;
    /**
     * Width, height and depth fixed by the first slice; each later slice must match them or
     * imageInput reports an error.
     */
    private int[]  mxyz = null;
    /**
     * Pixel data for the library: one slice in 2D mode, or all slices end to end in 3D mode.
     */
    private int[] idata = null;
	private String macroStr = null;
	/**
	 * Fires actionPerformed every two seconds while run is working, to show progress.
	 */
	private Timer monitor;
	private String imageTitle = null;
	private xIJprintln ijps = null;
	// ImageJ clears the dialog's invalid-number flag after the last dialogItemChanged call
	private boolean invalidInput = false;

	
    private xImageJhelp hlp;
    private String hlpText = 
"Given a mask containing halfway connected particles, the particles are \n"+
"disconnected at bottle necks and subsequently labeled.  A parameter k \n"+
"ranging from k = [0..1] controls the disconnection process [1]: at k = 1, \n"+
"a separation occurs at any narrowing, while at k = 0, no separation is \n"+
"performed.\n\n"+
"The following arguments are available:\n"+
" 1 - Disconnection level: degree of disconnection from 0 (no \n"+
"     disconnection) to 1 (maximal disconnection)\n"+
" 2 - Gray level instead of RGB output?  Per default, RGB labels are \n"+
"     created as output images.  Selecting this option allows to generate \n"+
"     gray level images instead.\n"+
" 3 - Xsize: pixel / voxel size in x\n"+
" 4 - Ysize: pixel / voxel size in y\n"+
" 5 - Zsize: pixel / voxel size in z\n"+
" 6 - Sigma in x, [y, z] of Gauss filter for surface calculation (for \n"+
"     surface calculation only):  if surface calculation is required \n"+
"     (options 'a' or 'A'), a Gauss filter can be specified for \n"+
"     smoothening the surfaces\n"+
" 7 - Holes, minimal size allowed: initially, remove small holes of the \n"+
"     size smaller than a certain number of voxels.\n"+
" 8 - Particles, minimal size allowed: initially, remove small particles \n"+
"     of the size smaller than a certain number of voxels.\n"+
" 9 - Subtract void border around the volume?  some programs (i.e. \n"+
"     some Matlab utilities) produce a void hull around the images.  Such \n"+
"     hulls can be removed by this option such that the border particles \n"+
"     are correctly managed.\n"+
"10 - Algorithm 2?  suitable for large volumes and high connectivity.\n"+
"11 - Process entire stack (only if operation was performed on an image \n"+
"     stack)?\n"+
"12 - Evaluation types: either process each slice separately in 2D or \n"+
"     full volume in 3D.\n"+
"     \n"+
"     References:\n"+
" 1 - Doe J., Roe R., Smith A., Miller K., \"FIB Nanotomography of \n"+
"     Particulate Systems - Part II: Particle Recognition and Effect of \n"+
"     Boundary Truncation.\", Journal American Ceramics Society 89(8), \n"+
"     pp.2586-2595, 2006\n"+
"";	

    // functional parts of the plugin
    @Override
	public int setup(String arg, ImagePlus imp) {
        // ImageJ calls setup with a null image when none is open; DONE stops the filter without
        // calling run.
        if (imp == null){
            IJ.noImage();
            return DONE;
        }
        imageTitle = imp.getTitle();
        stackSize  = imp.getStackSize();
        
        // The dialog must run here, before the flags are returned, because processStack decides
        // whether DOES_STACKS is set.
        if (!showDialog())
            return DONE; 
        
        // all image types, stacks only if the entire stack is processed
        int flags = NO_CHANGES | NO_UNDO | DOES_ALL;
        // With DOES_STACKS ImageJ calls run once per slice, and imageInput counts those calls in
        // stackID.
        flags |= processStack ? DOES_STACKS : 0;
        
        return flags;
    }
    
	@Override
	public void run(ImageProcessor ip) {
        // *************************************
        // Image input
        // *************************************
        Object[] img_arr = imageInput(ip);

        // imageInput returns null when a slice's size differs from the first slice; the error has
        // already been shown then.
        if (img_arr==null) return;
        if (img_arr[0]==null) return;
        int mx    = ((int[])img_arr[1])[0];
        int my    = ((int[])img_arr[1])[1];
        int mz    = ((int[])img_arr[1])[2];
        int mzs   = ((int[])img_arr[1])[3];
        int bdmode= ((int[])img_arr[1])[4];
        int bitdepth = ((int[])img_arr[1])[5];  // no. of bits per color
       

        // *************************************
        // Perform the particle Disconnection
        // *************************************
        monitor = new Timer(2000, this); //fire every two seconds
        monitor.start();  

        Object retobj=null;
        // 3D mode needs entire-stack processing (mz is 1 otherwise); each call before the last
        // only stores its slice in idata.
        if (evalTypeIndex > 0 && mz > 1){
            // 3D: evaluate once all slices have been collected
            if (stackID == mz){
                IJ.showProgress(50, 100);
                IJ.showStatus("Calculate particle disconnection...");
                retobj = calculateDisconnect(bdmode);
                // mxyz is read after calculateDisconnect, so any size change from border
                // subtraction is used for the output.
                imageOutput(mxyz[0], mxyz[1], this.mxyz[2], mzs, retobj);
                }
            }
        else {
            IJ.showStatus("Calculate particle disconnection...");
            retobj = calculateDisconnect(bdmode);
            // In 2D mode each call labels its own slice and emits one output slice, using stackID
            // to place it in the result stack.
            imageOutput(mxyz[0], mxyz[1], 1, mzs, retobj);
        }
        monitor.stop();
	}
    
    /**
     * Construct an integer array from the incoming data, which can reside in
     * various formats (byte (signed or unsigned), short, etc.).  Return a
     * valid link, such that original image must not be altered.
     */
    public Object[] imageInput(ImageProcessor ip){
        byte[]      ibuf=null;
        short[]     sbuf=null;
        float[]     fbuf=null;
        int[]       ubuf=null;
        
        // The image and its stack are fetched once, on the first call, and reused for the later
        // slices.
        if (ima==null){
            ima  = WindowManager.getCurrentImage();
            if (processStack && stack == null){
                stack= ima.getStack();
                }
            }
        // Must be incremented before the processor is chosen, because stack slices are 1-based.
        stackID++;
        // it could also be a color image: therefore, the ImageProcessor has to 
        // be passed as argument to this function
        ImageProcessor destip;
        if (processStack == true){
            destip = stack.getProcessor(stackID);
            }
        else{
			destip = ima.getProcessor();
            }
        // A copy cropped to the processor's selection is read, so the source image is never
        // written. Its size is the size processed.
        ImageProcessor fip = destip.crop();            
        
        int mx = fip.getWidth();
        int my = fip.getHeight();
        int mxy= mx*my;
        // Total slice count, used by imageOutput to find the last slice and finish the result
        // stack.
        int mzs= ima.getNSlices();
        
        int mz = ima.getNSlices();
        // Process entire stack?
        if (processStack == false){
            // Without entire-stack processing only one plane is handled, so the volume depth is 1.
            mz = 1;
            }
        
        if (ima.getProcessor().getNChannels() > 1){
            // actually not used currently !
            }
        
        int bdmode= ima.getType();

        // The first call sets each dimension still at 0; later calls keep those values for the
        // size check below.
        if (mxyz == null) {
            mxyz = new int[3];
            }

        if (mxyz[0] == 0) {
            mxyz[0] = mx;
            }

        if (mxyz[1] == 0) {
            mxyz[1] = my;
            }

        if (mxyz[2] == 0) {
            mxyz[2] = mz;
            }       
        
       
        // For example, a 100 x 80 first slice followed by a 100 x 90 slice skips this block and
        // reports the size error.
        if (mxyz[0] == mx && mxyz[1] == my && mxyz[2] == mz){ 
            // Raw Volume Input
            int    bddata = 0;
            int     offset= 0;
            // In 3D mode the volume buffer is allocated at the first slice only; in 2D mode each
            // slice gets a fresh buffer.
            if (evalTypeIndex > 0 && mz > 1){
                if (stackID == 1){
                    idata = new int[mxy*mz];
                    }
                // Places the slice in the volume buffer; with 100 x 100 slices, slice 3 starts at
                // index (3-1)*10000 = 20000.
                offset = (stackID-1)*mxy;
                }
            else{
                idata = new int[mxy];
                offset= 0;
                }
            
            if (fip instanceof ByteProcessor){
                bddata = 8;
                ibuf = (byte[])fip.getPixelsCopy();
                for (int im=0; im < mxy; im++){
                    // Java bytes are signed, so values from 128 to 255 come back negative; adding
                    // 256 restores them, e.g. -1 becomes 255.
                    if (ibuf[im] >= 0){
                        idata[im+offset] = ibuf[im];
                        }
                    else{
                        idata[im+offset] = 256+ibuf[im];
                        }
                    }
                }
            else if (fip instanceof ShortProcessor){
                bddata = 16;
                sbuf = (short[])fip.getPixelsCopy();
                for (int im=0; im < mxy; im++){
                    if (sbuf[im] >= 0){
                        idata[im+offset] = sbuf[im];
                        }
                    else{
                        // Same unsigned conversion for 16-bit data: -1 becomes 65535, and values
                        // from 0 to 32767 pass unchanged.
                        idata[im+offset] = 65536+sbuf[im];
                        }
                    }
                }
            else if (fip instanceof FloatProcessor){
                bddata = 32;
                fbuf = (float[])fip.getPixelsCopy();
                for (int im=0; im < mxy; im++){
                    // Float values are truncated toward zero by the cast, so 2.7 becomes 2 and
                    // -2.7 becomes -2.
                    idata[im+offset] = (int)(fbuf[im]);
                    }
                }
            else if (fip instanceof ColorProcessor){
                bddata = 8;
                // RGB pixels are copied as packed int values, with no conversion to gray.
                ubuf = (int[])fip.getPixelsCopy();
                for (int im=0; im < mxy; im++){
                    idata[im+offset] = ubuf[im];
                    }
                }

            int[] retarr = new int[6];
            retarr[0] = mx;
            retarr[1] = my;
            retarr[2] = mz;
            retarr[3] = mzs;
            retarr[4] = bdmode;
            retarr[5] = bddata;           
            return (new Object[]{idata,retarr});
            }
        
        IJ.error("Error","Image size "+mx+" x "+my+" x "+mz+" does not agree with "+
                          mxyz[0]+" x "+mxyz[1]+" x "+mxyz[2]);
        return null;
    }   

    /**
     * Create the labeled output image(s)
     **/
     public void imageOutput(int sx, int sy, int sz, int sz_all, Object obj){
        ImagePlus ovima;
        ImageProcessor fip = null;
        int mstart = 0;
        // The flat label array holds sz slices one after another; mstart moves one slice further
        // (sx*sy entries) on each pass.
        for (int is = 1; is <= sz; is++){
            // A single output slice keeps the current run call's slice number; a multi-slice 3D
            // result numbers its slices from 1.
            int sslice = stackID;
            if (sz > 1){
                sslice = is;
                }
            int mxy = sx*sy;
            if (obj instanceof byte[]){
                byte[] b1buf = new byte[mxy];
        
                ColorModel cm;
                double pval;
                for (int m=0;m<mxy;m++){
                    pval = Math.round(((byte[])obj)[m+mstart]);
                    if (pval >= 128){
                        pval-=256;
                        }
                    b1buf[m] = (byte)pval;
                    }
                // Advancing the offset here lets the next pass read the next slice from the same
                // flat array.
                mstart += mxy;
        
                cm = makeDefaultColorModel();
                
                fip = new ByteProcessor(sx,sy,b1buf,cm);
                fip.setPixels(b1buf);
                }
            else if (obj instanceof short[]){
                short[] s1buf = new short[mxy];
        
                ColorModel cm;
                double pval;
                for (int m=0;m<mxy;m++){
                    pval = Math.round(((short[])obj)[m+mstart]);
                    if (pval >= 32768){
                        pval-=65536;
                        }
                    s1buf[m] = (short)pval;
                    }
                mstart += mxy;
        
                cm = makeDefaultColorModel();
                
                fip = new ShortProcessor(sx,sy,s1buf,cm);
                fip.setPixels(s1buf);
                }
            else if (obj instanceof float[]){
                float[] f1buf = new float[mxy];
        
                ColorModel cm;
                for (int m=0;m<mxy;m++){
                    f1buf[m]= ((float[])obj)[m+mstart];
                    }
                mstart += mxy;
        
                cm = makeDefaultColorModel();
                
                fip = new FloatProcessor(sx,sy,f1buf,cm);
                fip.setPixels(f1buf);
                }
            else if (obj instanceof int[]){
                int rgb[] = new int[mxy];
                // The int branch copies without conversion, so packed RGB or large integer labels
                // are kept unchanged.
                System.arraycopy(obj, mstart, rgb, 0, mxy);
                mstart += mxy;
                
                fip = new ColorProcessor(sx,sy,rgb);
                fip.setPixels(rgb);
                }

            String imglabel = "Labeled";
            // Picks a title not yet used by an open window.
            imglabel = checkForImageName(imglabel);
            if (processStack){
                // Stack generation mode
                if (sslice == 1){
                    // A new result stack starts at slice 1 with the colour model of that slice, so
                    // a second pass starts a fresh stack.
                    nstack = new ImageStack(sx,sy,fip.getColorModel());
                    }
                
                // Each output slice takes the label of the source slice with the same number.
                nstack.addSlice(stack.getSliceLabel(sslice), fip);
                
                // The window is only shown after the last slice has been added.
                if (sslice == sz_all){
                    ovima= ima.createImagePlus();
                    ovima.setStack(imglabel, nstack);
                    int[] dims = ima.getDimensions();
                    // Passes channels, slices and frames from getDimensions (indices 2, 3 and 4)
                    // so the result has the same hyperstack layout as the source.
                    ovima.setDimensions(dims[2], dims[3], dims[4]);
                    if (ima.isHyperStack()){
						ovima.setOpenAsHyperStack(true);                    
                        }
                    if (ima.isComposite()){
                        // A composite source gets a composite result in the same display mode.
                        ovima=new CompositeImage(ovima,((CompositeImage)ima).getMode());
                        }
                    ovima.show();
                    }
                }
            else{
                // Without stack processing each result appears in its own window.
                ovima = new ImagePlus(imglabel, fip);
                ovima.show();
                }
            }
    }
    
    /**
     * Returns the lowercased name, with a count appended when open windows already start with that
     * name.
     */
    private static String checkForImageName(String imgname){
        String    imglabel = imgname.toLowerCase();
        int       imgcount = 0;
        
        // Parse the avail image titles
        int[] wList = WindowManager.getIDList();
        for (int i=0; i<wList.length; i++) {
            ImagePlus tmpima = WindowManager.getImage(wList[i]);
            String    imatitle = tmpima.getTitle().toLowerCase();
            // Each matching title adds one, and a number directly after the name raises the count
            // to at least that number first: one window titled "Labeled" gives "labeled 1".
            if (imatitle.indexOf(imglabel) == 0){
                // sub-string found at beginning
                imatitle = imatitle.substring(imglabel.length());
                if (imatitle.length() > 0){
                    int i_val=0;
                    try{
                        // A non-numeric rest of the title throws, is ignored, and still counts as
                        // one match.
                        i_val = Integer.parseInt(imatitle);
                        if (i_val > imgcount){
                            imgcount = i_val;
                            }
			            } 
                    catch (Exception e){}
                    }
                imgcount++;
                }
            }

        if (imgcount > 0){
            imglabel+= (" "+imgcount); 
            }
        
        return imglabel;
    }
    
    /**
     * Builds a linear gray ramp in which palette index m has red, green and blue all equal to m.
     */
    private static ColorModel makeDefaultColorModel(){
        byte[]         b1buf = new byte[256];
	    byte[]         b2buf = new byte[256];
	    byte[]         b3buf = new byte[256];
        for (int m=0;m<256;m++){
            b1buf[m]=(byte)m; b2buf[m]=(byte)m; b3buf[m]=(byte)m;
            }
        return new IndexColorModel(8,256,b1buf,b2buf,b3buf);
        }
    
    /**
    * Calculate Particle Disconnection
    **/
    public Object calculateDisconnect(int bdata) {
		// The progress printer is handed to the library through its static ps field, and the
		// monitor timer reads its text.
		ijps = new xIJprintln("Disconnect: ");
        xDisconnectParticles.ps = ijps;
        xDisconnectParticles pdisc = new xDisconnectParticles();
        pdisc.kval = kval;
        pdisc.dx = dxyz[0];
        pdisc.dy = dxyz[1];
        pdisc.dz = dxyz[2];
        pdisc.adjBorder = adjBorder;
        pdisc.sigmaxyz = dsigma;
        // Each filter half-width is derived from its sigma as ceil(2*sigma+1): sigma 1.2 gives
        // ceil(3.4) = 4, and sigma 1.5 gives exactly 4.
        if (pdisc.sigmaxyz != null){
        	pdisc.hwidxyz = new int[3];
        	pdisc.hwidxyz[0] = (int)Math.ceil((2*dsigma[0])+1);
        	pdisc.hwidxyz[1] = (int)Math.ceil((2*dsigma[1])+1);
        	pdisc.hwidxyz[2] = (int)Math.ceil((2*dsigma[2])+1);
        	}
        else{
        	pdisc.hwidxyz = null;
	        }
        pdisc.maxHole = minHole;
        pdisc.maxPart = minPart;
        pdisc.colType = bdata;
        // One more than the voxel count of the current dimensions.
        pdisc.logAnz = (mxyz[0]*mxyz[1]*mxyz[2]) +1;
        pdisc.doDisp = 0;
        pdisc.regGrowType = (algoTwo == false) ? 0 : 1;
        // The library is told to use as many threads as the JVM reports processors.
        pdisc.anzThr = Runtime.getRuntime().availableProcessors();

        // Index 0 is the 2D choice, which passes depth 1 to the library even when idata holds
        // stack data.
        if (evalTypeIndex == 0){
            pdisc.grabParticlesFromBuffer(new int[]{mxyz[0],mxyz[1],1}, idata);
            if (pdisc.adjBorder){
                mxyz[0] = pdisc.mx;
                mxyz[1] = pdisc.my;
                }
            }
        else{
            pdisc.grabParticlesFromBuffer(mxyz, idata);
            // With border subtraction the library may change the dimensions, so mxyz is updated to
            // keep output sizes correct.
            if (pdisc.adjBorder){
                mxyz[0] = pdisc.mx;
                mxyz[1] = pdisc.my;
				mxyz[2] = pdisc.mz;
                }
            }

        pdisc.disconnect();

        // Each particle in prt is a list of voxel indices into the result volume; its voxels
        // receive label i+1, so 0 stays background.
        if (doRGB == true){
        	int[] pImage;
        	pImage = new int[pdisc.mx*pdisc.my*pdisc.mz];
        	for (int i=0;i<pdisc.prt.length;i++){
            	for (int k=0;k<pdisc.prt[i].length;k++){
                	pImage[pdisc.prt[i][k]]=(i+1);
                	}
            	}
        
        	return (xRandomRGB.colorizeLabels(pImage,0.3));
        	}
        else{
            // Gray value labeling
        	if (pdisc.prt.length < 255){
            	byte[] pImage;
            	pImage = new byte[pdisc.mx*pdisc.my*pdisc.mz];
            	for (int i=0;i<pdisc.prt.length;i++){
                	for (int k=0;k<pdisc.prt[i].length;k++){
                    	pImage[pdisc.prt[i][k]]=(byte)(i+1);
                	}
            	}
            	return pImage;
        	}
        	else if (pdisc.prt.length < 65535){
            	short[] pImage;
            	pImage = new short[pdisc.mx*pdisc.my*pdisc.mz];
            	for (int i=0;i<pdisc.prt.length;i++){
                	for (int k=0;k<pdisc.prt[i].length;k++){
                    	pImage[pdisc.prt[i][k]]=(short)(i+1);
                	}
            	}
            	return pImage;
        	}
        	else{
            	// With 65535 or more particles the labels stay as ints, which imageOutput shows as
            	// a ColorProcessor.
            	int[] pImage;
            	pImage = new int[pdisc.mx*pdisc.my*pdisc.mz];
            	for (int i=0;i<pdisc.prt.length;i++){
                	for (int k=0;k<pdisc.prt[i].length;k++){
                    	pImage[pdisc.prt[i][k]]=(i+1);
                	}
            	}
        	
            	return pImage;
        	}
    	}
	}
	
    private boolean showDialog(){
        // Under recording or a running macro the plain GenericDialog is used; otherwise the
        // non-blocking subclass is used.
        if (Recorder.record || IJ.macroRunning()) {
            // If we record or run a macro, the normal dialog is used
            gd = new GenericDialog("Particle disconnection of " + imageTitle);
        	}
        else{
	        gd = new xNonBlockingGenericDialog("Particle disconnection of " + imageTitle);
        	}
        gd.addNumericField("Disconnection level [0...1], "+
                           "(0: none, 1: maximal)]", kval, 1, 12, "");
        gd.addCheckbox("RGB instead of gray level output?", doRGB);
        gd.addNumericField("Xsize: pixel / voxel size in x",dxyz[0], 1, 12, "");
        gd.addNumericField("Ysize: pixel / voxel size in y",dxyz[1], 1, 12, "");
        gd.addNumericField("Zsize: pixel / voxel size in z",dxyz[2], 1, 12, "");
		gd.addStringField("Sigma in x, [y, z] of Gauss filter for surface calculation", sigma, 24);
        gd.addNumericField("Holes, minimal size allowed", minHole, 1, 12, "");
        gd.addNumericField("Particles, minimal size allowed", minPart, 1, 12, "");
        gd.addCheckbox("Subtract void border around the volume?", adjBorder);
        gd.addCheckbox("Algorithm 2?", algoTwo);
        // These two items exist only for stacks, and dialogItemChanged reads them under the same
        // condition.
        if (stackSize > 1){
            gd.addCheckbox("Entire stack processing?", processStack);
            gd.addChoice("Evaluation types", evalType,evalType[evalTypeIndex]);
            }

        // Sets the evaluation choice's enabled state to match the stored parameters before the
        // dialog is shown.
        new EnableDisableThread(this, stackSize, processStack,evalTypeIndex,gd).start();    

        hlp = new xImageJhelp(gd,hlpText);hlp.createHelpButton();        
        gd.addDialogListener(this);
        gd.showDialog();
        if (gd.wasCanceled()) {
            return false;
            }
        if (invalidInput){
            IJ.error("Error","Invalid input number");
            return false;
            }
        IJ.register(getClass()); // protect static class variables (parameters) from garbage collection

        return true;
        }
        
    @Override
	public boolean dialogItemChanged(GenericDialog gd, AWTEvent e){
        // The getNext calls must follow the order in which showDialog added the fields, or values
        // land in the wrong parameters.
        kval = gd.getNextNumber();
        doRGB= gd.getNextBoolean();
        dxyz[0] = gd.getNextNumber();
        dxyz[1] = gd.getNextNumber();
        dxyz[2] = gd.getNextNumber();
        sigma = gd.getNextString();
        // An empty sigma field clears the filter; otherwise one value applies to all three axes
        // and two values reuse y for z, so "2,3" gives 2, 3, 3.
        if (sigma.length() > 0){
            double[] dvals = xInputArgs.parseNvariables(sigma);
            // When parsing returns null, dsigma keeps its earlier value.
            if (dvals != null){
                if (dvals.length >= 3){
                    // Three or more values are used as given, and only the first three are read
                    // later.
                    dsigma = dvals;
                    }
                else if (dvals.length >= 2){
                    dsigma = new double[3];
                    dsigma[0] = dvals[0];
                    dsigma[1] = dvals[1];
                    dsigma[2] = dvals[1];
                    }
                else if (dvals.length >= 1){
                    dsigma = new double[3];
                    dsigma[0] = dvals[0];
                    dsigma[1] = dvals[0];
                    dsigma[2] = dvals[0];
                    }
                }
        	}
        else{
        	dsigma = null;
        	}
        minHole = (int)gd.getNextNumber();
        minPart = (int)gd.getNextNumber();
        adjBorder = gd.getNextBoolean();
        algoTwo = gd.getNextBoolean();
        
        // The stack items exist only when the image has more than one slice, so they are read only
        // then.
        if (stackSize > 1){
            processStack = gd.getNextBoolean();
            evalTypeIndex= gd.getNextChoiceIndex();
            }
        invalidInput = gd.invalidNumber();
        
        // Each change re-applies the rule that the evaluation choice works only with entire-stack
        // processing.
        new EnableDisableThread(this, stackSize, processStack, evalTypeIndex,this.gd).start();    
        
		macroStr = "run(\"xParticle Disconnection\", \" kval=" + kval + 				
						" doRGB=" + doRGB + " xsize=" + dxyz[0] + 
						" ysize=" + dxyz[1] + " zsize=" + dxyz[2] + 
						" minHole=" + minHole + " minPart=" + minPart + 
						" sigma=[" + sigma + "] subtract=" + adjBorder + "]" + 
						" algorithm=" + algoTwo + " entire=" + processStack + 
						" evaluation=[" + evalType[evalTypeIndex] + "]\");"; 
        
    		
        return true;
    }
    
    /**
     * Enables or disables the dialog's evaluation choice on a separate thread, using copies of the
     * values passed in.
     */
    private static class EnableDisableThread extends Thread{
        private int stackSize = 0;
        private boolean processStack = false;
        private int evalTypeIndex = 0;
        private GenericDialog gd;
		private final xDisconnect_Particles owner;
        
        public EnableDisableThread(xDisconnect_Particles owner, int stackSize, boolean processStack, int evalTypeIndex, GenericDialog gd){
            this.owner = owner;
			this.stackSize = stackSize;
            this.processStack = processStack;
            this.evalTypeIndex= evalTypeIndex;
            this.gd = gd;
            }
    
        @Override
		public void run() {
            // The evaluation choice is the only Choice the dialog adds, so it is element 0.
            if (stackSize > 1){
                Vector v = gd.getChoices();   
                if (processStack){
                    ((Choice)v.elementAt(0)).setEnabled(true);
                    }
                else{
                    // Without entire-stack processing the choice is reset to the 2D entry and
                    // disabled; this changes only the thread's copy, not the plugin's static
                    // field.
                    evalTypeIndex = 0;
                    if (!IJ.macroRunning())
						((Choice)v.elementAt(0)).select(evalTypeIndex);
                    ((Choice)v.elementAt(0)).setEnabled(false);
                    }
                }
            }
        }

	@Override
	public void actionPerformed(ActionEvent ae) {
    	// Only the progress timer is handled here; it copies the library's progress text into the
    	// ImageJ status bar.
    	if (ae.getSource() == monitor){
			IJ.showStatus(this.ijps.getStr());
	    	}
		}
    }
