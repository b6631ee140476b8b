import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;
import ij.process.StackStatistics;

/** Removes labelled 3D objects whose volume lies outside a given range */
public class VolumeFilter_ implements PlugInFilter
{
	protected ImageStack stack;
	protected StackStatistics istats;
	static double minvolume = 67;
	static double maxvolume = 99999;

	public int setup(String arg, ImagePlus imp)
	{
		if (arg.equals("about"))
		{showAbout(); return DONE;}
		if (imp == null) {IJ.noImage(); return DONE;}

		GenericDialog gd = new GenericDialog("Volume filter", IJ.getInstance());
		gd.addNumericField("Minimum volume:", minvolume,0,5, "pixels");
		gd.addNumericField("Maximum volume:", maxvolume,0,5, "pixels");
		gd.showDialog();
    if (gd.wasCanceled())
   		return DONE;

    minvolume = gd.getNextNumber();
    maxvolume = gd.getNextNumber();
    stack = imp.getStack();
    /** Calculate the statistics */
		StackStatistics rangeStats = new StackStatistics(imp);
		// There is one bin per integer from 0 to the highest label, so histogram[i] is read as the
		// voxel count of label i.
		istats = new StackStatistics(imp, (int)rangeStats.histMax+1 , 0.0, rangeStats.histMax);
		return DOES_16+STACK_REQUIRED;
	}


	/** Clears the labels whose voxel count is outside the volume range,
		renumbers the remaining labels and logs the number of cells.
	*/
	public void run(ImageProcessor ip)
	{
		int i,j,height,width,m;
		int newNumber;
		int firstToCompact = 0;
		ShortProcessor ips;

		height = ip.getHeight();
		width = ip.getWidth();

		int n = stack.getSize();

		/** Calculate the number of cells */
		int n1 = ((int)istats.histMax + 1);

		/** Calculate the correspondence between the labels */
		int [] Correspondence = new int [n1];
		int nn=n1, nnew;

		/** Introduce the actual number */
		for(i=1; i<n1;i++)
			Correspondence[i] = i;

		/** Look for the cells outside of the size range and annull them */
		for(i=1; i<n1;i++)
		{
			// Both bounds are inclusive, so a volume equal to either limit is kept. Label 0 is
			// never tested and stays 0.
			if((istats.histogram[i]<minvolume)|(istats.histogram[i]>maxvolume))
			{
				Correspondence [i]=0;
				if(firstToCompact==0)
				{
						firstToCompact=1;
						// nn is the first removed label; labels below it keep their numbers.
						nn=i;
				}
			}
		}


		/** Look for correspondencies of the different cells
		* Eliminate the empty ones, and reajust the cell labels
		* */

		if(firstToCompact==1)
		{
					for(m=nn;m<n1;m++)
				{
					boolean searching=true;
					for(j=m;j<n1;j++)
					{
						if(Correspondence[j]==m)
						{
							searching=false;
							break;
						}
					}
					// Every later mapping shifts down until one lands on m, closing the gap. For
					// labels 1..4 with 2 removed, the mapping becomes 0,1,0,2,3.
					while(searching)
					{
							searching=false;
							for(j=m;j<n1;j++)
							{
								if(Correspondence[j]>m)
								{
									Correspondence[j]--;
									searching=true;
								}
						}
						for(j=m;j<n1;j++)
							{
							if(Correspondence[j]==m)
							{
								searching=false;
								break;
							}
							}
					}
				}

				/** Transform de image */
			for(i=0;i<n;i++)
			{
								// The whole stack is relabelled here; the ip passed in only
								// supplies the slice size.
								ips =(ShortProcessor)stack.getProcessor(i+1);
								for(j=0;j<height;j++)
				{
				for(m=0;m<width;m++)
				{
				newNumber=ips.getPixel(m,j);
				newNumber=Correspondence[newNumber];
				ips.putPixel(m,j,(short)newNumber);
				}
				}
			}
		}

		/** Count the actual labels */
		if(firstToCompact==1)
		{
			nnew=0;
			for(i=1;i<n1;i++)
			{
				// Survivors are numbered consecutively from 1, so the largest mapping is the cell
				// count.
				if(nnew<Correspondence[i])
				nnew=Correspondence[i];
				}
				IJ.log("Number of cells: "+nnew);
			}
		else
			IJ.log("Number of cells: "+(n1-1));

	}

	void showAbout()
	{
		IJ.showMessage("About VolumeFilter_...",
		"This plug-in filter eliminates the 3D-objects that are smaller or bigger than a predefined volume."
		);
	}
}
