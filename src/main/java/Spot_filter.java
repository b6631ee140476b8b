/*
 * Removes bright spots from 8-bit greyscale or colour-indexed images. Each pixel above a
 * grey-level threshold is compared with the mean of a square window around it, and it is
 * overwritten when that mean is below a set fraction of its value. setup reads the settings from a
 * dialog into static fields, so they carry over to later runs, and run applies them.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

public class Spot_filter implements PlugInFilter{
	protected ImagePlus	image;
	protected static int replacement = -1;
	protected static int threshold = 200;
	protected static int winwidth = 3;
	protected static double percentage = 0.66;


	public int setup(String arg, ImagePlus imp)
	{
		if (arg.equals("about"))
		{showAbout(); return DONE;}
		if (imp == null) {IJ.noImage(); return DONE;}
		image = imp;


		GenericDialog gd = new GenericDialog("Spot filter");
		gd.addNumericField("Window side:", winwidth,0,2,"pixels");
    gd.addNumericField("Threshold:", threshold,0,3,"Grey level");
		gd.addNumericField("Percentage:", percentage,2);
		gd.addNumericField("Replace value:", replacement,3);
    gd.showDialog();

    if (gd.wasCanceled())
   		return DONE;

  	winwidth=(int)gd.getNextNumber();
		threshold=(int)gd.getNextNumber();
		percentage=gd.getNextNumber();
		replacement=(int)gd.getNextNumber();

		// IJ.setupDialog may ask whether to process every slice of a stack and adds the matching
		// flag.
		return IJ.setupDialog(imp, DOES_8G+DOES_8C);
	}

	/** Replaces pixels above the threshold whose window mean is below the given
		fraction of their value, using a mirrored border around the image.
	*/
	public void run(ImageProcessor ip)
{

	byte[] pixels = (byte[])ip.getPixels();
	int height = ip.getHeight();
	int width = ip.getWidth();

	// Integer halving: a side of 3 gives radius 1, so each window spans rows and columns i-1..i+1.
	int windowradius=winwidth/2;
	int borderedHeight=height+2*windowradius;
	int borderedWidth=width+2*windowradius;
	int [] bordered= new int[borderedHeight*borderedWidth];

	// copy image inside border
 	for(int i=0;i<height;i++)
 	{
 		int iIdx=i*width;
 		int iRow=(i+windowradius)*borderedWidth;
 		int jstart=iRow+windowradius;
 		for(int j=0;j<width;j++)
 		{

 			bordered[jstart+j]=pixels[iIdx+j]&0xff;
 		}
 	}

 	//add border

 	for(int i=windowradius;i<windowradius+width;i++)
 	{
 		// With radius 2, offset is 3, so border rows 1 and 0 copy rows 2 and 3, the first two
 		// image rows, mirrored.
 		int offset=2*windowradius-1;
		for(int j=0;j<windowradius;j++)
		{
		bordered[j*borderedWidth+i]=bordered[(offset-j)*borderedWidth+i];
 		}


 		// For height 5 and radius 2, offset is 13, so rows 7 and 8 copy rows 6 and 5.
 		offset=2*borderedHeight-2*windowradius-1;
		for(int j=windowradius+height;j<borderedHeight;j++)
		{
		bordered[j*borderedWidth+i]=bordered[(offset-j)*borderedWidth+i];
 		}
 	}

 	// This column pass runs after the rows are mirrored, so the corners are filled from rows
 	// already in place.
 	for(int i=0;i<borderedHeight;i++)
 	{

 		int offset=2*windowradius-1;
		for(int j=0;j<windowradius;j++)
		{
		bordered[i*borderedWidth+j]=bordered[i*borderedWidth+(offset-j)];
 		}

 		int lastrow=i*borderedWidth+2*borderedWidth-2*windowradius-1;
		for(int j=windowradius+width;j<borderedWidth;j++)
		{
		bordered[i*borderedWidth+j]=bordered[lastrow-j];
 		}
 	}


 			for (int i=windowradius;i<borderedHeight-windowradius;i++)
		{
			int iIdx=i*borderedWidth;
			// Adding j gives (i-radius)*width + (j-radius), the pixel's index in the source image.
			int ioffset=(i-windowradius)*width-windowradius;
			for (int j=windowradius;j<borderedWidth-windowradius;j++)
			{

				// Tests and means read the unmodified copy, so earlier replacements never affect
				// later windows.
				if(bordered[iIdx+j]>threshold)
        	 	{
        	 			double mean=0;
        	 				for(int ii=i-windowradius;ii<=i+windowradius;ii++)
        	 				{
        	 					int iIdxii=ii*borderedWidth;
        	 					for(int jj=j-windowradius;jj<=j+windowradius;jj++)
        	 					{
        	 						mean+=bordered[iIdxii+jj];
								}
        	 				}
        	 				mean/=(winwidth*winwidth);
        	 				if(mean<bordered[iIdx+j]*percentage)
        	 				{
        	 					// A replacement value of -1 writes the window mean, truncated by
        	 					// the cast, for example 150.7 becomes 150.
        	 					pixels[ioffset+j]=(replacement==-1) ? (byte)mean:(byte)replacement;
							}
			}
	}
}

 			image.show();
 			image.updateAndDraw();


	}
    void showAbout(){
	IJ.showMessage("About Spot_filter...",
	"This plug-in applied the spot filter."
	);
    }

}
