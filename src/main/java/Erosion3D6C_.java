/*
 * Erodes the white voxels of a binary 8-bit stack in place, using a 6-connected 3D neighbourhood.
 * setup checks that the image holds only 0 and 255 and keeps it. run copies every slice into a
 * zero-padded array. It then clears each white voxel that has a black voxel among its four
 * in-plane neighbours or the voxels directly above and below.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

public class Erosion3D6C_ implements PlugInFilter {
    protected ImagePlus imp;
    
    public int setup(String arg, ImagePlus imp) {
        if (arg.equals("about")) {showAbout(); return DONE;}
        
        if (imp==null) {IJ.noImage(); return DONE;}
        ImageStatistics stats = imp.getStatistics();
        if (!((stats.histogram[0]+stats.histogram[255])==stats.pixelCount)) {
            IJ.error("8-bit binary imp (0 and 255) required.");
            return DONE;
        }
        

        this.imp = imp;
        return DOES_8G+DOES_8C+NO_UNDO+STACK_REQUIRED;
    }

    public void run(ImageProcessor ip) {
        ImageStack stack = imp.getStack();
        int height = ip.getHeight();
        int width = ip.getWidth();
        int nSlices = stack.getSize();
        // The padding border is 0 and reads as black, so any white voxel in the first or last row
        // or column of a slice is always cleared.
        int[][][] pixels = new int[nSlices][width+2][height+2];

    
        for (int z=0; z<nSlices; z++) {
            ip = stack.getProcessor(z+1);
            for (int y=0; y<height; y++)
                for (int x=0; x<width; x++)
                    pixels[z][x+1][y+1] =ip.getPixel(x,y);
        }

        // Tests read the untouched copy, so clearing one voxel does not cause its neighbours to be
        // cleared in the same pass; each run removes exactly one voxel layer.
        for (int z=0; z<nSlices; z++) {
            ip = stack.getProcessor(z+1);
            // The first slice has no slice below and checks only pixels[1] across slices.
            if (z==0){
                for (int y=1; y<=height; y++)
                    for (int x=1; x<=width; x++){
                        if ((pixels[0][x][y]>0)&(pixels[0][x][y-1]==0||pixels[0][x-1][y]==0||pixels[0][x+1][y]==0||pixels[0][x][y+1]==0||
                                pixels[1][x][y]==0)) ip.putPixel(x-1,y-1,0);
                    }
            }
            else if (z==nSlices-1){
                // The last slice has no slice above it, so only pixels[z-1] is tested across
                // slices.
                for (int y=1; y<=height; y++)
                    for (int x=1; x<=width; x++){
                        if ((pixels[z][x][y]>0)&(pixels[z-1][x][y]==0||pixels[z][x][y-1]==0||pixels[z][x-1][y]==0||pixels[z][x+1][y]==0||
                                pixels[z][x][y+1]==0)) ip.putPixel(x-1,y-1,0);
                    }
            }
            else{    
                // Interior slices test all six face neighbours, and putPixel uses x-1 and y-1 to
                // undo the padding offset.
                for (int y=1; y<=height; y++)
                    for (int x=1; x<=width; x++){
                        if ((pixels[z][x][y]>0)&(pixels[z-1][x][y]==0||pixels[z][x][y-1]==0||pixels[z][x-1][y]==0||pixels[z][x+1][y]==0||
                                pixels[z][x][y+1]==0||pixels[z+1][x][y]==0)) ip.putPixel(x-1,y-1,0);
                    }
            }
        }
        imp.show();
        imp.updateAndDraw();  
    }

    void showAbout() {
     IJ.showMessage("About Erosion3D6C_...",
     "This plug-in filter erodes white pixels.");
    }
    
}
