/*
 * Labels the 18-connected white regions of a binary 8-bit stack and shows the labels as a new
 * 16-bit stack. run copies the slices into a zero-padded array. It gives each white voxel a
 * provisional label taken from neighbours it has already visited, recording merges in alias. It
 * then reduces alias entries to roots, renumbers the roots consecutively and writes alias[label]
 * for each voxel. NO_CHANGES leaves the input unchanged.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;
import ij.process.ShortProcessor;

public class Label3D18C_ implements PlugInFilter {
    protected ImageStack stack;
    
    
    public int setup(String arg, ImagePlus imp) {
        if (arg.equals("about")) {showAbout(); return DONE;}
        
        if (imp==null) {IJ.noImage(); return DONE;}
        ImageStatistics stats = imp.getStatistics();
        if (!((stats.histogram[0]+stats.histogram[255])==stats.pixelCount)) {
            IJ.error("8-bit binary image (0 and 255) required.");
            return DONE;
        }
        
        stack = imp.getStack();
        return DOES_8G+DOES_8C+NO_CHANGES+STACK_REQUIRED;
    }
        
    
    public void run(ImageProcessor ip) {
        // Provisional labels run from 1 to MAX_LABELS-1; once these are used up, each new seed
        // gets WHITE_LABEL, which alias maps to itself.
        final int MAX_LABELS = 1048574;
        final int WHITE_LABEL = 1048575;
        final int FIRST_LABEL = 1;

        // V holds up to nine neighbour labels, which make up the already-visited half of the
        // 18-neighbourhood.
        int[] V = new int[9];
        int c = 0;
        // alias[k] is the label that k was merged into and never exceeds k; alias[0] stays 0, so
        // background stays 0 in the output.
        int[] alias = new int[MAX_LABELS+2];

        int h = ip.getHeight();
        int w = ip.getWidth();
        int d = stack.getSize();
        int x,y,z,i,j,m;
        int l;
        int Vc;
        boolean fora;

        int[][][] pixels = new int[d][w+2][h+2];
       
        // Omple la matriu de labels
        for (z=0; z<d; z++) {
            ip = stack.getProcessor(z+1);
            for (y=0; y<h; y++)
                for (x=0; x<w; x++)
                    pixels[z][x+1][y+1] =ip.getPixel(x,y);
        }
        
        // Primer pas: Primera etiquetacio.
        
        // Inicialitza la taula de Alias    
        for (i=1;i<MAX_LABELS+2;i++) alias[i]=i;
         
        // Raster order z, y, x guarantees that every neighbour read here is already labelled.
        for (z=0; z<d; z++) {
            IJ.showStatus("Label3D18C:First step"+" Iteration "+z+"/"+d+"...");
            IJ.showProgress(z,d);
            // The first slice has no previous slice, so only the visited in-plane neighbours
            // count: upper-left, up, upper-right and left.
            if (z==0){
                c=FIRST_LABEL;
                for (y=1; y<=h; y++)
                    for (x=1; x<=w; x++) {
                        Vc=pixels[0][x][y];
                        if (Vc>0) {
                            m=0;
                            if (pixels[0][x-1][y-1] >0) V[m++]=alias[pixels[0][x-1][y-1] ];
                            if (pixels[0][x][y-1] >0) V[m++]=alias[pixels[0][x][y-1] ];
                            if (pixels[0][x+1][y-1] >0) V[m++]=alias[pixels[0][x+1][y-1] ];
                            if (pixels[0][x-1][y] >0) V[m++]=alias[pixels[0][x-1][y] ];
                            if (m>0) {
                                    // Each label is followed to its root, and sorting puts the
                                    // smallest root first; the voxel takes that root and the
                                    // others merge into it. Example: roots 7 and 3 give V={3,7},
                                    // so the voxel gets 3 and alias[7]=3.
                                    for (i=0; i<m; i++) while (alias[V[i]]!=V[i]) V[i]=alias[V[i]];
                                    if (m>1) QuickSort.quicksort(V,m);
                                    pixels[0][x][y] = V[0];
                                    for (i=1; i<m; i++) {
                                            alias[V[i]] = V[0];
                                    }
                            }else{
                                    // A voxel with no labelled neighbour gets a new label; c is
                                    // post-incremented, so after the pass it is one past the last
                                    // label issued.
                                    pixels[z][x][y] = (c<MAX_LABELS) ? c++ : WHITE_LABEL;
                            }
                        }
                }

            }else{
                for (y=1; y<=h; y++)
                    for (x=1; x<=w; x++) {
                        Vc=pixels[z][x][y];
                        if (Vc>0) {
                            m=0;
                            // The previous slice contributes the voxel directly behind and its
                            // four face neighbours; with the four current-slice voxels this makes
                            // nine.
                            if (pixels[z-1][x][y-1] >0) V[m++] = alias[pixels[z-1][x][y-1] ];
                            if (pixels[z-1][x-1][y] >0) V[m++] = alias[pixels[z-1][x-1][y] ];
                            if (pixels[z-1][x][y] >0) V[m++] = alias[pixels[z-1][x][y] ];
                            if (pixels[z-1][x+1][y] >0) V[m++] = alias[pixels[z-1][x+1][y] ];
                            if (pixels[z-1][x][y+1] >0) V[m++] = alias[pixels[z-1][x][y+1] ];
                          
                            if (pixels[z][x-1][y-1] >0) V[m++] = alias[pixels[z][x-1][y-1] ];
                            if (pixels[z][x][y-1] >0) V[m++] = alias[pixels[z][x][y-1] ];
                            if (pixels[z][x+1][y-1] >0) V[m++] = alias[pixels[z][x+1][y-1] ];
                            if (pixels[z][x-1][y] >0) V[m++] = alias[pixels[z][x-1][y] ];

                            if (m>0) {
                                for (i=0; i<m; i++) while (alias[V[i]]!=V[i]) V[i]=alias[V[i]];
                                if (m>1) QuickSort.quicksort(V,m);
                                pixels[z][x][y] = V[0];
                                for (i=1; i<m; i++) {
                                    alias[V[i]] = V[0];
                                }
                            }else{
                               pixels[z][x][y] = c<MAX_LABELS ? c++ : WHITE_LABEL;
                            }
                        }
                }
            }
        }
        
        // Problems si c>= MAX_LABELS
        if (c>MAX_LABELS){
            IJ.showMessage("Warning "+"Maximum number de labels reach..."+c);
        }
        // Arregla els Aliases
        for (i=2;i<c;i++) {
           alias[i]=alias[alias[i]];
        }
        
        // Segon pas: Reordena els labels. A partir de la taula ALIAS no es deixen labels sense utilitzar
        
        for (i=2;i<c;i++) {
            IJ.showStatus("Label3D18C:Second step"+" Iteration "+i+"/"+c+"...");
            IJ.showProgress(i,c);
            fora=true;
            for(j=i;j<c;j++){
                 if (alias[j]==i) {
                     fora=false; break;
                 }
            }
            while (fora){
                fora=false;
                for(j=i;j<c;j++){
                 if (alias[j]>i) {
                     alias[j]--; fora=true;
                 } 
                 }
                for(j=i;j<c;j++){
                 if (alias[j]==i) {
                     fora=false; break;
                 }
                }
            }
        }
        
        
        // Tercer pas: estima quin es el identificador mes gran.
        l=0;   
        // l ends as the largest final label, which equals the number of regions.
        for (i=1; i<c; i++) {
            if (l<alias[i]){
                l=alias[i];
            }
        }
        
        // This only reports the problem; the output is still built.
        if (l>65535){
            IJ.error("Maximum number de labels reach..."+l);
        }
        
        
        ShortProcessor outIp;
        ImageStack outStack = new ImageStack(w,h);
        for (int z2=0; z2<d; z2++) {
            ip    = stack.getProcessor(z2+1);        
            // convertToShort supplies a 16-bit slice of matching size, and every pixel is then
            // overwritten with its label.
            outIp = (ShortProcessor) ip.convertToShort(false);

            for (int y2=0; y2<h; y2++)
            for (int x2 =0;  x2<w; x2++) {
                // labels up to 65535 fit the 16-bit output; putPixel clamps larger ones
                outIp.putPixel(x2, y2, alias[pixels[z2][x2+1][y2+1]]);
            }
            outStack.addSlice("",outIp);
        }
        
        // The labels appear in a new window.
        ImagePlus outImp= new ImagePlus("Label 3D",outStack);
        outImp.show();
    }       

    
    void showAbout() {
     IJ.showMessage("About Label3D18C_...",
     "This plug-in filter calculates the 18-labelling of binarized stack images."
	   );
    }
}
