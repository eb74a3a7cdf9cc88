/*
 * Reads a binary particle mask volume, optionally cleans it up, splits particles that touch each
 * other into separate labeled particles, and writes the labels as image volumes. The mask, its
 * size mx, my, mz and its spacing dx, dy, dz are shared fields. They are filled by
 * grabOriMaskFromFile (called from the constructors) or by grabParticlesFromBuffer, and disconnect
 * must run after one of them. disconnect can Gauss-smooth the mask, fill small holes and drop
 * small particles. It then builds a sorted distance map, erodes with xSplitShrink3D, regrows with
 * xSplitGrow3D in reverse distance order, and labels the result into prt and trunc. storeVol turns
 * prt into a label volume for output, and main runs this chain in that order.
 */
package xjava.particle;

import java.io.File;
import java.io.PrintStream;
import java.util.Date;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.gauss.xGauss;
import xjava.morph.xnLabeln;
import xjava.region.xSplitGrow3D;
import xjava.region.xSplitShrink3D;
import xjava.utilities.xArgs;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xTimer;

public class xDisconnectParticles {
/**
 * Verbosity level: any value above 0 prints progress and timing, and the buffer reader prints
 * extra lines from 2 upward.
 */
public int logAnz = 10;
/**
 * Passed unchanged to xSplitShrink3D.splitShrink3D as its last argument.
 */
public int regGrowType = 0;
public int doDisp = 0;	// 0 = none, 1 = part of, 2 = all, 11 = part 3D, 22 = all 3D
/**
 * Volume size in voxels. Voxel (x, y, z) sits at flat index x + y*mx + z*mx*my in every array
 * here.
 */
public int mx, my, mz;
/**
 * splitno is the split count reported by the erosion step, orino the particle count before
 * disconnection, newno the count after it, and anzTrunc how many final particles touch the volume
 * border. colType selects the background color in grabParticlesFromBuffer.
 */
public int splitno, orino, newno, anzTrunc, colType;
public double dx = 1, dy = 1, dz = 1;
public String inFilnam, outPaath;
public boolean adjBorder = false;
/**
 * Disconnection level handed to splitShrink3D; main sets it from -k, with a default of 0.5.
 */
public double kval = 1;
/**
 * main overwrites this with its own value, which is 0 unless -t is given.
 */
public int anzThr = Runtime.getRuntime().availableProcessors();
/**
 * Size limits in voxels for hole filling and small-particle removal; 0 turns the step off.
 */
public int maxHole = 0, maxPart = 0;

/**
 * Foreground mask, one entry per voxel. It is replaced, not edited, by the Gauss and
 * border-trimming steps.
 */
public boolean msk[] = null;
public int hwidxyz[] = null;
public double sigmaxyz[] = null;

/**
 * prt[j] lists the flat voxel indices of final particle j, which is written with label j+1.
 * trunc[j] counts how many volume faces that particle touches, from 0 to 6.
 */
public int trunc[] = null, prt[][] = null;

     /**
      * Every log line from this class and from xSplitShrink3D goes to this stream.
      */
     public static PrintStream ps=System.out; // Protokoll

     public static void main (String[] p){
	      String inputfil = "E:/Data/Images/Cryo/c6_sample03_15kx/4segmentation/Msk_x1001.0000.tif";
        inputfil ="E:/Data/Images/Cryo/x0.tif";
        inputfil ="E:/Data/Images/Cryo/x1.tif";
        inputfil ="E:/Data/Images/Cryo/x2.tif";
        inputfil ="E:/Data/Images/Cryo/x3.tif";
        inputfil ="E:/Data/Images/Cryo/x4.tif";
        inputfil ="E:/Data/Images/Cryo/x5.tif";
        inputfil ="E:/Data/Images/Cryo/x6.tif";
        inputfil ="E:/Data/Images/Cryo/x7.tif";
        inputfil ="E:/Data/Images/Cryo/x8.tif";
        inputfil ="E:/Data/Images/Cryo/x9.tif";
        inputfil ="E:/Data/Images/Cryo/x.tif";
        String outputpaath = null, preamble = null;
        boolean rgb = true;
		    double dxyz[] = null, logk = 1./2;
		    double sigmaxyz[] = null;
        int hwidxyz[] = null, maxHole = 0, maxPart = 0;
		    boolean adjBorder = false;
        int logAnz = 10, doDisp = 1, anzThr = 0;

        // The result array holds one entry per put call, in the same order, and an entry is null
        // when its option was not given. The reads below depend on that order.
        Object args[]
          = xArgs.getArgs (p, "xjava.particle.xDisconnectParticles",
                "Given a mask containing halfway connected particles, the particles are disconnected and labeled.",
                new xArgs()
          
              .put ("-i  <filename>",'s',"Input file or directory for particle mask images.  (Default: "+inputfil+")")
              .put ("-o  <foldername>",'s',"Write particle images to output file.  (Default: "+outputpaath+")")
              .put ("-p  <preamble>",'s',"Preamble for output images.  (Default: "+preamble+")")
              .put ("-b",'b',"BW index (instead of RGB) images?  (Default: "+rgb+")")
              .put ("-s  <dx dy [dz]>",'d',"Set voxel size in x, y, z.  (Default: "+dxyz+")",0)
              .put ("-k  <kValue>",'d',"Value for the disconnecting level.  0: no disconnection, 1: maximal disconnection.  (Default: "+logk+")")
              
              .put ("-g  <sigx sigy sigz [hwidx hwidy hwidz]>",'d',
                    "Apply Gauss filter on the original mask. Specify sigma and eventually halfwidth of Gauss filter in each dimension.  (Default: "+sigmaxyz+
                                                                                  ", "+hwidxyz+")",0)
              .put ("-rh <#voxels>",'i',"Initially, remove small holes of the size smaller than #voxels.  (Default: "+maxHole+")")
              .put ("-rp <#voxels>",'i',"Initially, remove small particles of the size smaller than #voxels.  (Default: "+maxPart+")")
              .put ("-a",'b',"Subtract void border around the volume?  (Default: "+adjBorder+")")
              .put ("-l  <logAnz>",'i',"If > 0, log supplementary information (command, print options, volume and voxel size, # particles, log erosion logAnz times...).  (Default: "+logAnz+")")
              .put ("-d  <disp>",'i',"Display intermediately resulting images (0 = none, 1 = part of, 2 = all, 11 = part 3D, 22 = all 3D).  (Default: "+doDisp+")")
              .put ("-t  <threadNum>",'i',"Number of parallel threads (active for marching cubes algorithm).  (Default: "+anzThr+")")
        );
        // Each read moves usedArgs forward even when the option is absent, so every option keeps
        // its fixed slot.
        int usedArgs = 0;
        if(args[usedArgs++] != null) inputfil = (String)args[usedArgs-1];
        if(args[usedArgs++] != null) outputpaath = (String)args[usedArgs-1];
        if(args[usedArgs++] != null) preamble = (String)args[usedArgs-1];
        // The -b flag inverts the default, so giving it selects BW index images.
        if(args[usedArgs++] != null) rgb = !(Boolean)args[usedArgs-1];
        if(args[usedArgs++] != null) dxyz = (double[])args[usedArgs-1];
        if(args[usedArgs++] != null) logk = (Double)args[usedArgs-1];
        // -g takes 1 to 6 numbers. With fewer than 3, the first sigma applies to all axes. With
        // fewer than 4, each halfwidth is (int)(2*sigma), so a sigma of 1.7 gives a halfwidth of
        // 3. With 4 or 5 numbers, the fourth is the halfwidth for all axes. With 6, each axis gets
        // its own halfwidth.
        if(args[usedArgs++] != null) {
          double[] gaussVal = (double[])args[usedArgs-1];
          sigmaxyz = new double[3];
          hwidxyz = new int[3];
          if(gaussVal.length < 3){
            for (int jj=0; jj<3; jj++){
              sigmaxyz[jj] = gaussVal[0];
            }
          }
          else {
            for (int jj=0; jj<3; jj++) sigmaxyz[jj] = gaussVal[jj];
          }
          if(gaussVal.length < 4){
            for (int jj=0; jj<3; jj++){
              hwidxyz[jj] = (int)(2.*sigmaxyz[jj]);
            }
          }
          else if(gaussVal.length < 6){
            for (int jj=0; jj<3; jj++){
              hwidxyz[jj] = (int)gaussVal[3];
            }
          }
          else {
            for (int jj=0; jj<3; jj++) hwidxyz[jj] = (int)gaussVal[jj+3];
          }
        }
        if(args[usedArgs++] != null) maxHole = (Integer)args[usedArgs-1];
        if(args[usedArgs++] != null) maxPart = (Integer)args[usedArgs-1];
        if(args[usedArgs++] != null) adjBorder = (Boolean)args[usedArgs-1];
        if(args[usedArgs++] != null) logAnz = (Integer)args[usedArgs-1];
        if(args[usedArgs++] != null) doDisp = (Integer)args[usedArgs-1];
        if(args[usedArgs++] != null) anzThr = (Integer)args[usedArgs-1];

        // If the output path names an existing file, only its directory part up to the last '/' is
        // kept, or "./" when there is no '/'.
        if(outputpaath != null && new File(outputpaath).isFile())
          if(outputpaath.indexOf('/') >= 0) outputpaath = outputpaath.substring(0,(outputpaath.lastIndexOf('/')+1));
          else outputpaath = "./";
        // For a single input file, the file's base name without directory or extension is added to
        // the preamble. For example, "dir/x.tif" with no preamble gives "x".
        if(new File(inputfil).isFile()){
          String filnam = inputfil;
  		    if(filnam.indexOf('/') >= 0) filnam = filnam.substring(filnam.lastIndexOf('/')+1);
  		    if(filnam.indexOf('.') >= 0) filnam = filnam.substring(0,filnam.lastIndexOf('.'));
    	    preamble = (preamble == null) ? filnam : preamble + filnam;
        }
     String cmdo = "";
     for (int jj=0; jj<p.length; jj++){
       cmdo += " "+p[jj];
     }
     if (logAnz > 0) {
       ps.println("Call: "+cmdo);
       ps.println("Disconnect particles process paramters:");
       if (inputfil != null) ps.println("Input file: "+inputfil);
       if (outputpaath != null) ps.println("Output folder: "+outputpaath);
       if (preamble != null) ps.println("Preamble: "+preamble);
       if (dxyz != null) ps.println("Voxel size: ("+dxyz[0]+", "+dxyz[1]+(dxyz.length > 2 ? ", "+dxyz[2] : "")+")");
       ps.println("k: "+logk);
       if(sigmaxyz != null) ps.println("Gauss sigma: (" + sigmaxyz[0] + ", " +  sigmaxyz[1] + ", " +  sigmaxyz[2] +
             "), halfwidth: (" + hwidxyz[0] + ", " +  hwidxyz[1] + ", " +  hwidxyz[2] + ")");
       ps.println("minimal hole size: "+maxHole+", minimal particle size: "+maxPart);
       ps.println("adjust border: "+adjBorder+", #threads: "+anzThr);
     }
     // The constructor already reads the mask, so only the processing settings are set afterwards.
     xDisconnectParticles xdp = new xDisconnectParticles (inputfil, logAnz, dxyz, adjBorder);
     xdp.outPaath = outputpaath;
     xdp.kval = logk;
     
     xdp.sigmaxyz = sigmaxyz;
     xdp.hwidxyz = hwidxyz;  
     xdp.maxHole = maxHole;
     xdp.maxPart = maxPart;
     xdp.logAnz = logAnz;
     xdp.doDisp = doDisp;
     xdp.anzThr = anzThr;
     if (logAnz > 0) ps.println("disconnect particles...");
	   // disconnect returns at once when no mask was loaded, which leaves prt null.
	   xdp.disconnect ();
     // prt stays null when the input was not found; there is nothing to store then
     if(xdp.outPaath != null && xdp.prt != null){
       if (logAnz > 0) ps.println("store images...");
       xdp.storeVol (outputpaath, preamble, rgb);
     }
     if (logAnz > 0) ps.println("done.");
  }

  public xDisconnectParticles(){
  }
  
  public xDisconnectParticles (String filnam, int logAnz){
   inFilnam = filnam;
   this.logAnz = logAnz;
   grabOriMaskFromFile (null, false);
  }
  
  public xDisconnectParticles (String filnam, int logAnz, double[] dxyz, boolean adjBrd){
   inFilnam = filnam;
   this.logAnz = logAnz;
   adjBorder = adjBrd;
   grabOriMaskFromFile (dxyz, adjBrd);
  }

	/**
	 * Builds a full label volume in which voxels of particle jj get the value jj+1 and all other
	 * voxels stay 0, then writes it as either RGB or gray values. It needs prt, mx, my and mz to
	 * be set by disconnect.
	 */
	public void storeVol (String path, String pre, boolean rgb){
    int vol[] = new int[mx*my*mz];
	  for (int jj=0; jj<prt.length; jj++){
      for (int kk=0; kk<prt[jj].length; kk++){
        vol[prt[jj][kk]] = jj+1;
      }
    }
    if (rgb) {
      int rgbvol[] = xRandomRGB.colorizeLabels (vol, 0);
      // Colorizing leaves background at 0, and this turns it into opaque black.
      for (int jj=0; jj<rgbvol.length; jj++) if (rgbvol[jj] == 0) rgbvol[jj] = 0xff000000;
		  // The default prefix comes from kval with the dot replaced, so kval 0.5 gives
		  // "xRGB0p5_".
		  if (pre == null) pre = ("xRGB" + kval + "_").replace ('.', 'p');
      xImageVolIO.writeVolRGB (path, pre, rgbvol, new int[]{mx, my, mz}, new double[]{dx, dy, dz});
	  }
	  else {
      if (pre == null) pre = ("xBW" + kval + "_").replace ('.', 'p');
      // The fourth argument is true once there are more than 255 labels.
      xImageVolIO.writeVol (path, pre, false, newno>255, vol, new int[]{mx, my, mz}, new double[]{dx, dy, dz});
    }
  }
	/**
	 * Runs the whole separation pipeline on msk and leaves prt, trunc, orino, newno, splitno and
	 * anzTrunc set. msk is replaced by the filtering steps, so calling this twice starts from the
	 * already processed mask.
	 */
	public void disconnect (){
    if (msk == null) return;
    
    // The start time is stored negated, so ms + currentTimeMillis() is the elapsed time in
    // milliseconds at each log point.
    long ms = - System.currentTimeMillis ();
  	if (logAnz > 0) ps.println ("disconnect started at " + new Date ());

	  if (logAnz > 0) ps.println ("label original particles...");
    
    // Labels the connected components of the input only to count them. The largest label value is
    // taken as the original particle count.
    int[] lbl = xnLabeln.labeln (mx, my, mz, msk, false);
    orino = 0;
    for (int jj=0; jj<lbl.length; jj++){
    	if(lbl[jj] > orino) orino = lbl[jj];
    }
    if (logAnz > 0) ps.println ("# original particles: " + orino);
    if((doDisp == 1) || (doDisp == 2)){
      int ima[] = new int[mx*my];
      for (int jj=0; jj<ima.length; jj++){
        // Shows the middle z slice: with mz = 5 it shows z = 2, which starts at offset 2*mx*my.
        ima[jj] = lbl[jj+(mz/2)*mx*my];
      }
      int colima[] = xRandomRGB.colorizeLabels (ima, 0);
      for (int kk=0; kk<colima.length; kk++) if (colima[kk] == 0) colima[kk] = 0xff000000;
      String info = xTimer.calcDHMS (ms + System.currentTimeMillis ());
      xDisplay.DispRgbIma (mx, my, colima, "Original " + info, true);
    }
    else if((doDisp == 11) || (doDisp == 22)){
      int colvol[] = xRandomRGB.colorizeLabels (lbl, 0);
      for (int kk=0; kk<colvol.length; kk++) if (colvol[kk] == 0) colvol[kk] = 0xff000000;
      
      String info = xTimer.calcDHMS (ms + System.currentTimeMillis ());
      xDisplay.DispRgbVol  (mx, my, mz, 1024, 1024, 2, colvol, "Original " + info, true);
    }
    
    if (logAnz > 0)
      ps.println ("                                processing time: "
              + xTimer.calcDHMS (ms + System.currentTimeMillis ()));
    // The label volume is only needed for the count and the display, so it is dropped before the
    // larger buffers that come next are allocated.
    lbl = null;
    System.gc ();
	  
    if(sigmaxyz != null) {
	    if (logAnz > 0) ps.println ("Gauss filtering with sigma = (" + sigmaxyz[0] + ", " +  sigmaxyz[1] + ", " +  sigmaxyz[2] +
            ") and halfwidth = (" + hwidxyz[0] + ", " +  hwidxyz[1] + ", " +  hwidxyz[2] + ")");
      // Counts the foreground voxels so the foreground fraction can be compared before and after
      // smoothing.
      double gnv = 0;
      for (int i=0; i<msk.length; i++){
        if (msk[i]) gnv++;
      }
      double bnv = gnv/msk.length;
      
      double msk1[]  = new double[msk.length];
      for (int i=0; i<msk.length; i++){
        if (msk[i]) msk1[i] = 1;
      }
      
      // No smoothing along an axis of size 1, so a 2D image with mz = 1 is filtered only in x and
      // y. This writes into the shared hwidxyz array.
      if (mx <= 1) hwidxyz[0] = 0;
      if (my <= 1) hwidxyz[1] = 0;
      if (mz <= 1) hwidxyz[2] = 0;
      
      msk1 = xGauss.gauss3D(msk1, mx, my, mz, sigmaxyz[0], sigmaxyz[1], sigmaxyz[2], hwidxyz[0], hwidxyz[1], hwidxyz[2]);  
      
      msk = new boolean[msk.length];
      for (int i=0; i<msk.length; i++){
        // Thresholds the smoothed 0/1 indicator at one half, so a voxel stays foreground where
        // most of its weighted neighborhood was foreground.
        if (msk1[i] > 0.5) msk[i] = true;
      }
      
      msk1 = null;
      
      gnv = 0;
      for (int i=0; i<msk.length; i++){
        if (msk[i]) gnv++;
      }  
      double gnbv = gnv/msk.length;
  		// The difference is relative to the old fraction. If bnv is 0 because the mask was empty,
  		// the division gives a non-finite value.
  		if (logAnz > 0) ps.println ("old porosity " + bnv +
                                  " should be equal to new porosity " + gnbv +
  		                            ", difference: " + (100.0 * (bnv - gnbv) / bnv) + "%");
  		                            
      if(doDisp == 2){
        int ima[] = new int[mx*my];
        for (int jj=0; jj<ima.length; jj++){
          if(msk[jj+(mz/2)*mx*my]) ima[jj] = 255;
        }
        xnLabeln.labeln (mx, my, ima, 0, false);
        int colima[] = xRandomRGB.colorizeLabels (ima, 0);
        for (int kk=0; kk<colima.length; kk++) if (colima[kk] == 0) colima[kk] = 0xff000000;
        String info = xTimer.calcDHMS (ms + System.currentTimeMillis ());
        xDisplay.DispRgbIma (mx, my, colima, "Gaussian filtered " + info, true);
      }
      else if (doDisp == 22){
      	double thr = 0;
        int vol[] = new int[mx*my*mz];
        for (int jj=0; jj<vol.length; jj++){
          if(msk[jj]) vol[jj] = 255;
        }
        int colvol[] = xRandomRGB.colorizeLabels (vol, thr);
        for (int kk=0; kk<colvol.length; kk++) if (colvol[kk] == 0) colvol[kk] = 0xff000000;
        String info = xTimer.calcDHMS (ms + System.currentTimeMillis ());
        xDisplay.DispRgbVol (mx, my, mz, 1024, 1024, 2, colvol, "Gaussian filtered " + info, true);
      }
            
      if (logAnz > 0)
        ps.println ("                                processing time: "
                  + xTimer.calcDHMS (ms + System.currentTimeMillis ()));
    }
    System.gc ();

    // Hole filling: the complement of the mask is labeled, and every background component smaller
    // than maxHole voxels is set to foreground. With maxHole 10, a 9-voxel hole is filled and a
    // 10-voxel one is kept.
    if(maxHole > 0){
      if (logAnz > 0) ps.println ("remove small holes...");
      boolean mski[] = new boolean[msk.length];
      for (int jj=0; jj<msk.length; jj++){
        if(!msk[jj]) mski[jj] = true;
      }
      // labelnBuf returns one array of flat voxel indices for each component.
      int ind[][] = xnLabeln.labelnBuf (mx, my, mz, mski, false);
      
      for (int jj=0; jj<ind.length; jj++){
        if(ind[jj].length < maxHole){
          for (int kk=0; kk<ind[jj].length; kk++){
            msk[ind[jj][kk]] = true;
          }
        }
      }
      mski = null;
      ind = null;
  		if(doDisp == 2){
        int ima[] = new int[mx*my];
        for (int jj=0; jj<ima.length; jj++){
      		if(msk[jj+(mz/2)*mx*my]) ima[jj] = 255;
        }
        xnLabeln.labeln (mx, my, ima, 0, false);
        int colima[] = xRandomRGB.colorizeLabels (ima, 0);
        for (int kk=0; kk<colima.length; kk++) if (colima[kk] == 0) colima[kk] = 0xff000000;
        String info = xTimer.calcDHMS (ms + System.currentTimeMillis ());
        xDisplay.DispRgbIma (mx, my, colima, "small holes removed " + info, true);
      }
      else if (doDisp == 22){
      	double thr = 0;
        int vol[] = new int[mx*my*mz];
        for (int jj=0; jj<vol.length; jj++){
          if(msk[jj]) vol[jj] = 255;
        }
        int colvol[] = xRandomRGB.colorizeLabels (vol, thr);
        for (int kk=0; kk<colvol.length; kk++) if (colvol[kk] == 0) colvol[kk] = 0xff000000;
        String info = xTimer.calcDHMS (ms + System.currentTimeMillis ());
        xDisplay.DispRgbVol (mx, my, mz, 1024, 1024, 2, colvol, "small holes removed " + info, true);
      }
      if (logAnz > 0)
        ps.println ("                                processing time: "
                  + xTimer.calcDHMS (ms + System.currentTimeMillis ()));
    }
    System.gc ();
    

    // Removes every foreground component smaller than maxPart voxels. This runs after hole
    // filling, so sizes already include any filled holes.
    if (maxPart > 0){
      if (logAnz > 0) ps.println ("remove small particles...");
      int ind[][] = xnLabeln.labelnBuf (mx, my, mz, msk, false);
      for (int jj=0; jj<ind.length; jj++){
        if(ind[jj].length < maxPart){
          for (int kk=0; kk<ind[jj].length; kk++){
            msk[ind[jj][kk]] = false;
          }
        }
      }
      ind = null;
  		if(doDisp == 2){
        int ima[] = new int[mx*my];
        for (int jj=0; jj<ima.length; jj++){
      		if(msk[jj+(mz/2)*mx*my]) ima[jj] = 255;
        }
        xnLabeln.labeln (mx, my, ima, 0, false);
        int colima[] = xRandomRGB.colorizeLabels (ima, 0);
        for (int kk=0; kk<colima.length; kk++) if (colima[kk] == 0) colima[kk] = 0xff000000;
        String info = xTimer.calcDHMS (ms + System.currentTimeMillis ());
        xDisplay.DispRgbIma (mx, my, colima, "small particles removed " + info, true);
      }
      else if (doDisp == 22){
      	double thr = 0;
        int vol[] = new int[mx*my*mz];
        for (int jj=0; jj<vol.length; jj++){
          if(msk[jj]) vol[jj] = 255;
        }
        int colvol[] = xRandomRGB.colorizeLabels (vol, thr);
        for (int kk=0; kk<colvol.length; kk++) if (colvol[kk] == 0) colvol[kk] = 0xff000000;
        String info = xTimer.calcDHMS (ms + System.currentTimeMillis ());
        xDisplay.DispRgbVol (mx, my, mz, 1024, 1024, 2, colvol, "small particles removed " + info, true);
      }
      if (logAnz > 0)
        ps.println ("                                processing time: "
                  + xTimer.calcDHMS (ms + System.currentTimeMillis ()));
    }
    System.gc ();
    
    if (logAnz > 0) ps.println ("distance map...");
    
    xSplitShrink3D.ps = ps;
    // wol[0] holds a distance value per voxel and wol[1] a voxel index order. Both feed the
    // erosion, and the order, reversed, also feeds the growing step.
    Object wol[] = xSplitShrink3D.distSort (mx, my, mz, dx, dy, dz, msk, anzThr);

    double dst[] = (double[])wol[0];
    int iol[] = (int[])wol[1];
    
    if(doDisp == 2){
      double ima[] = new double[mx*my];
      for (int jj=0; jj<ima.length; jj++){
      	ima[jj] = dst[jj+(mz/2)*mx*my];
      }
      String info = xTimer.calcDHMS (ms + System.currentTimeMillis ());
      xDisplay.dispGrayRGB (mx, my, ima, "distance transform " + info, true, true);
    }
    else if (doDisp == 22){
      String info = xTimer.calcDHMS (ms + System.currentTimeMillis ());
    	xDisplay.DispVol (mx, my, mz, 1024, 1024, 2, dst, "distance transform " + info, true, 2);
    }
    if (logAnz > 0)
      ps.println ("                                processing time: "
                  + xTimer.calcDHMS (ms + System.currentTimeMillis ()));
    
    if (logAnz > 0) ps.println ("continuous erosion and particle detection, yields region labelling...");
    // A one-element array through which splitShrink3D returns the number of splits into tie[0].
    int tie[] = new int[1];
    // Yields a new mask, msk1, whose separate regions are the seeds of the final particles; msk
    // itself is passed in unchanged here.
    boolean msk1[] = xSplitShrink3D.splitShrink3D (mx, my, mz, msk, kval, anzThr, tie, dst, iol, logAnz, regGrowType);
    dst = null;
    splitno = tie[0];
    if (logAnz > 0) ps.println ("number of total splits: " + splitno);
  	if(doDisp == 2){
      int ima[] = new int[mx*my];
      for (int jj=0; jj<ima.length; jj++){
        if(msk1[jj+(mz/2)*mx*my]) ima[jj] = 255;
      }
      xnLabeln.labeln (mx, my, ima, 0, false);
      int colima[] = xRandomRGB.colorizeLabels (ima, 0);
      for (int kk=0; kk<colima.length; kk++) if (colima[kk] == 0) colima[kk] = 0xff000000;
      String info = xTimer.calcDHMS (ms + System.currentTimeMillis ());
      xDisplay.DispRgbIma (mx, my, colima, "continuous erosion, region labelling " + info, true);
    }
    else if (doDisp == 22){
      double thr = 0;
      int vol[] = new int[mx*my*mz];
      for (int jj=0; jj<vol.length; jj++){
        if(msk1[jj]) vol[jj] = 255;
      }
      int colvol[] = xRandomRGB.colorizeLabels (vol, thr);
      for (int kk=0; kk<colvol.length; kk++) if (colvol[kk] == 0) colvol[kk] = 0xff000000;
      String info = xTimer.calcDHMS (ms + System.currentTimeMillis ());
    	xDisplay.DispRgbVol (mx, my, mz, 1024, 1024, 2, colvol, "continuous erosion, region labelling " + info, true);
    }    
    if (logAnz > 0)
      ps.println ("                                processing time: "
                  + xTimer.calcDHMS (ms + System.currentTimeMillis ()));
    
    System.gc ();

    if (logAnz > 0) ps.println ("growing without joining regions");

    // grow in reverse order of the sorted distances
    int iolr[] = new int[iol.length];
    // Mirrors the order, so {4, 7, 2} becomes {2, 7, 4}.
    for (int jj = 0; jj<iol.length; jj++){
      iolr[iol.length-1-jj] = iol[jj];
    }
    // Grows the seed regions from msk1 back over the voxels in the given order and returns the
    // final mask, msk2.
    boolean msk2[] = xSplitGrow3D.splitGrow3D (mx, my, mz, msk1, iolr);
    iol = null;
    msk1 = null;
    
  	if(doDisp == 2){
      int ima[] = new int[mx*my];
      for (int jj=0; jj<ima.length; jj++){
        if(msk2[jj+(mz/2)*mx*my]) ima[jj] = 255;
      }
      xnLabeln.labeln (mx, my, ima, 0, false);
      int colima[] = xRandomRGB.colorizeLabels (ima, 0);
      for (int kk=0; kk<colima.length; kk++) if (colima[kk] == 0) colima[kk] = 0xff000000;
      String info = xTimer.calcDHMS (ms + System.currentTimeMillis ());
      xDisplay.DispRgbIma (mx, my, colima, "grown without joining regions " + info, true);
    }
    else if (doDisp == 22){
      double thr = 0;
      int vol[] = new int[mx*my*mz];
      for (int jj=0; jj<vol.length; jj++){
        if(msk2[jj]) vol[jj] = 255;
      }
      int colvol[] = xRandomRGB.colorizeLabels (vol, thr);
      for (int kk=0; kk<colvol.length; kk++) if (colvol[kk] == 0) colvol[kk] = 0xff000000;
      String info = xTimer.calcDHMS (ms + System.currentTimeMillis ());
    	xDisplay.DispRgbVol (mx, my, mz, 1024, 1024, 2, colvol, "grown without joining regions " + info, true);
    }
    if (logAnz > 0)
      ps.println ("                                processing time: "
                  + xTimer.calcDHMS (ms + System.currentTimeMillis ()));
    System.gc ();

    if (logAnz > 0) ps.println ("label particles");
	  // The components of the grown mask are the final particles, and their index lists are stored
	  // in prt.
	  prt = xnLabeln.labelnBuf (mx, my, mz, msk2, false);
	  newno = prt.length;
    if (logAnz > 0) ps.println ("# new particles: " + newno);
    // Compared with the count taken before smoothing, hole filling and small-particle removal, so
    // this can drop below zero when those steps remove particles.
    if (logAnz > 0) ps.println ("number of effective splits: " + (newno - orino));
    
    if((doDisp == 1) || (doDisp == 2)){
      int ima[] = new int[mx*my];
      for (int jj=0; jj<prt.length; jj++){
        for (int kk=0; kk<prt[jj].length; kk++){
          int z = prt[jj][kk]/(mx*my);
          // This display uses slice (mz-1)/2, so with mz = 4 it shows z = 1.
          if(z == ((mz-1)/2)) ima[prt[jj][kk]-z*mx*my] = 1+jj;
        }
      }
      int colima[] = xRandomRGB.colorizeLabels (ima, 0);
      for (int kk=0; kk<colima.length; kk++) if (colima[kk] == 0) colima[kk] = 0xff000000;
      String info = xTimer.calcDHMS (ms + System.currentTimeMillis ());
      xDisplay.DispRgbIma (mx, my, colima, "particles " + info, true);
    }
    else if((doDisp == 11) || (doDisp == 22)){
      int vol[] = new int[mx*my*mz];
      for (int jj=0; jj<prt.length; jj++){
        for (int kk=0; kk<prt[jj].length; kk++){
          vol[prt[jj][kk]] = 1+jj;
        }
      }
      int colvol[] = xRandomRGB.colorizeLabels (vol, 0);
      for (int kk=0; kk<colvol.length; kk++) if (colvol[kk] == 0) colvol[kk] = 0xff000000;
      String info = xTimer.calcDHMS (ms + System.currentTimeMillis ());
      xDisplay.DispRgbVol (mx, my, mz, 1024, 1024, 2, colvol, "particles " + info, true);
    }
    if (logAnz > 0)
      ps.println ("                                processing time: "
                  + xTimer.calcDHMS (ms + System.currentTimeMillis ()));

    System.gc ();

    if (logAnz > 0) ps.println ("calculate border truncations");
    int cnt = 0;
    trunc = new int[prt.length];
    // For each particle, records which of the six faces it reaches: chk 0/1 for x low/high, 2/3
    // for y, 4/5 for z. The z faces count only when mz > 1. In a volume with mx = 1, x == 0 and x
    // == mx-1 both hold, so every particle counts both x faces.
    for (int jj=0; jj<prt.length; jj++){
  	  boolean chk[] = new boolean[6];
      for (int kk=0; kk<prt[jj].length; kk++){
        int x = prt[jj][kk]%mx;
        int y = (prt[jj][kk]/mx)%my;
        int z = prt[jj][kk]/(mx*my);
      	if (x == 0) chk[0] = true;
      	if (x == mx-1) chk[1] = true;
      	if (y == 0) chk[2] = true;
      	if (y == my-1) chk[3] = true;
        if(mz > 1){
        	if (z == 0) chk[4] = true;
        	if (z == mz-1) chk[5] = true;
        }
      }
      trunc[jj] = 0;
      for (int kk=0; kk<chk.length; kk++){
      	if(chk[kk]) trunc[jj]++;
      }
      if (trunc[jj] > 0) cnt++;
    }
    anzTrunc = cnt;
    if (logAnz > 0) ps.println ("number of particles: " + prt.length  
                                + ", truncated:  " + anzTrunc
                                + ", not truncated:  " + (prt.length - anzTrunc) );
    
    if(logAnz > 0){
    	ps.print ("disconnect terminated at " + new Date ());
      ps.println (", total processing time: "
                  + xTimer.calcDHMS (ms + System.currentTimeMillis ()));
    }  
    System.gc ();
  }
  
  
  /**
   * Fills msk and mx, my, mz from a color or label buffer instead of a file. Every voxel whose
   * value differs from the background color mcol becomes foreground, and the border is trimmed
   * first when adjBorder is set.
   */
  public void grabParticlesFromBuffer(int[] dim, int[] vals){
    if (logAnz > 1) ps.println ("grab particles from data buffer");
      
    mx = dim[0];
    my = dim[1];
    mz = dim[2];
		int bwth = mx*my;
		int mcol = 0;
    // colType 6 and any value other than 4 or 5 use background 0; colType 4 or 5 use opaque black.
    if (colType == 6) mcol = 0;
    else if (colType == 5 || colType == 4) mcol = 0xff000000;
    if (logAnz > 0) ps.print("original mxyz = ( " + mx + ", " + my + ", " + mz + " )");
		if(adjBorder){
			if(logAnz >= 2) ps.println("subtract void border around the volume");
			boolean ok = true;
			// Each pass checks the rows y = 0 and y = my-1 and the columns x = 0 and x = mx-1 in
			// every slice. When all of them are background, one layer is cut from each of those
			// sides. z is never trimmed. For example, 7x7 with a two-voxel empty frame becomes 5x5
			// and then 3x3, and stops when the next frame holds data.
			while(ok){
				// stop once no side can be trimmed any more
				ok = (mx > 1 || my > 1);
				if(my > 1){
					int off = (my-1)*mx;
					for(int jz = 0; jz < mz; jz++){
						for(int jx = 0; jx < mx; jx++){
							if(vals[jx+jz*bwth] != mcol) ok = false;
							if(vals[jx+off+jz*bwth] != mcol) ok = false;
						}
					}
				}
				if(mx > 1){
					int off = mx-1;
					for(int jz = 0; jz < mz; jz++){
						for(int jy = 0; jy < my; jy++){
							if(vals[jy*mx+jz*bwth] != mcol) ok = false;
							if(vals[off+jy*mx+jz*bwth] != mcol) ok = false;
						}
					}
				}
				if(ok){
					int off = 0;
					int offy = 0;
					int offz = 0;
					if(mx > 1){
						mx -= 2;
						off = 1;
					}
					if(my > 1){
						my -= 2;
						offy = 1;
					}
					int mski[] = new int[mx*my*mz];
					for(int jz = 0; jz < mz; jz++){
						for(int jy = 0; jy < my; jy++){
							for(int jx = 0; jx < mx; jx++){
								// mx and my are already reduced here, so mx+2 and my+2 give the
								// old strides of the source buffer.
								mski[jx+jy*mx+jz*mx*my] = vals[jx+off+(jy+offy)*(mx+2)+(jz+offz)*(mx+2)*(my+2)];
							}
						}
					}
					vals = mski;
					bwth = mx*my;
				}
			}
		}
    if (logAnz > 0) ps.println ("adjusted mxyz = ( " + mx + ", " + my + ", " + mz + " )");
		msk = new boolean[mx*my*mz];
		for(int j = 0; j < msk.length; j++){
			if(vals[j] != mcol) msk[j] = true;
		}
	}
  
  
  /**
   * Reads the mask volume named by inFilnam into msk and sets mx, my, mz. If the file is missing,
   * it only logs a message and leaves msk null, which disconnect then treats as nothing to do.
   */
  public void grabOriMaskFromFile (double dxyz[], boolean adjBrd){
   if (logAnz > 0) ps.println ("grabOriMaskFromFile");
   if (inFilnam == null || (!(new File(inFilnam)).exists())) {
     ps.println("File or directory \"" + inFilnam + "\" does not exist");
     return;
   }
   Object[] varb = xImageVolIO.readMskVol (inFilnam, 1, 255);
   mx = (Integer)varb[0];
   my = (Integer)varb[1];
   mz = (Integer)varb[2];
   msk = (boolean[])varb[3];
   // Spacing is taken from entries 6 to 8 when the read result has them, and dxyz overrides it
   // axis by axis only in that case. Otherwise dx, dy and dz keep their current values.
   if(varb.length > 7){
     dx = (Double)varb[6];
     dy = (Double)varb[7];
     dz = (Double)varb[8];
     if(dxyz != null){
       if(dxyz.length > 0) dx = dxyz[0];
       if(dxyz.length > 1) dy = dxyz[1];
       if(dxyz.length > 2) dz = dxyz[2];
     }
   }
   if (logAnz > 0) ps.println("original mxyz = ( " + mx + ", " + my + ", " + mz + " ), dxyz = ( "
                                               + dx + ", " + dy + ", " + dz);
   // Tests the adjBorder field, which the four-argument constructor sets before calling; the
   // adjBrd parameter is not read here. Trimming works as in grabParticlesFromBuffer, with true
   // voxels counting as non-background.
   if(adjBorder){
     boolean ok = true;
     while(ok){
       // stop once no side can be trimmed any more
       ok = (mx > 1 || my > 1);
       if(my > 1){
         int off = (my-1)*mx;
         for(int jz = 0; jz < mz; jz++){
           for(int jx = 0; jx < mx; jx++){
             if(msk[jx+jz*mx*my]) ok = false;
             if(msk[jx+off+jz*mx*my]) ok = false;
           }
         }
       }
       if(mx > 1){
         int off = mx-1;
         for(int jz = 0; jz < mz; jz++){
           for(int jy = 0; jy < my; jy++){
             if(msk[jy*mx+jz*mx*my]) ok = false;
             if(msk[off+jy*mx+jz*mx*my]) ok = false;
           }
         }
       }
       if(ok){
         int off = 0;
         int offy = 0;
         int offz = 0;
         if(mx > 1){
           mx -= 2;
           off = 1;
         }
         if(my > 1){
           my -= 2;
           offy = 1;
         }
         boolean mski[] = new boolean[mx*my*mz];
         for(int jz = 0; jz < mz; jz++){
           for(int jy = 0; jy < my; jy++){
             for(int jx = 0; jx < mx; jx++){
               mski[jx+jy*mx+jz*mx*my] = msk[jx+off+(jy+offy)*(mx+2)+(jz+offz)*(mx+2)*(my+2)];
             }
           }
         }
         msk = mski;
       }
     }
   }
   if (logAnz > 0) ps.println ("adjusted mxyz = ( " + mx + ", " + my + ", " + mz + " )");
}
  
  /**
   * Pairs a value with an index and orders by value in ascending order. Comparisons that involve
   * NaN return -1 in both directions.
   */
  private static class xSort implements Comparable{
    public double val;
    public int ind;
    public xSort(double vl, int nd){
      val = vl;
      ind = nd;
    }
    public int compareTo(Object p){
      xSort y = (xSort)p;
      if(val > y.val) return 1;
      if(val == y.val) return 0;
      return -1;
    }
  }
}
