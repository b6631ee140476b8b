/*
 * Thresholds an 8-bit image by fitting a Gaussian to the upper part of its histogram. setup asks
 * for alpha, a number of standard deviations. run finds the first strong peak scanning down from
 * the top of the histogram, then a valley p_mode below it. For each start bin i it fits a Gaussian
 * to hist[i..m_max] from that range's mean and variance, and keeps the fit with the least squared
 * error over [p_mode, m_max]. gamma2 reads the fields m, s and mult, so run sets them before each
 * use.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.measure.Measurements;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

public class Minimum_errorCell implements PlugInFilter, Measurements {
    private int[] hist;
    private int threshold;
    /**
     * Because alpha is static, the value last entered becomes the dialog default on the next call.
     */
    static double alpha=3;
    ImagePlus imp;
    private int i;
    private double m=0.0;
    private double s;
    private double mult;

    public int setup(String arg, ImagePlus imp) {
        if (arg.equals("about")) {showAbout(); return DONE;}
      GenericDialog gd = new GenericDialog("Minimum_error_thresholding", IJ.getInstance());
      gd.addNumericField("Standard_deviations:", alpha, 0, 2, "");
      gd.showDialog();
      if (gd.wasCanceled())
          return DONE;
        alpha = gd.getNextNumber();
        this.imp=imp;
        return IJ.setupDialog(imp, DOES_8G+DOES_8C);
    }

    public void run(ImageProcessor ip) {
        double J=0.0;
        double J0=9.9999999E207;
        double m1=0.0;
        double s1=0.0;
        double mult1=0.0;
        int n;
        int primer_pic=0;
        ImageStatistics stats;
        int m_min,m_max,m_mode;
        int p_mode=0;
        // H is hist shifted up by five bins, so the ±5 window of the peak test stays inside the
        // array.
        int[] H=new int[261];

        // calcula el p_mode
        hist = ip.getHistogram();
        
        stats = ImageStatistics.getStatistics(ip, MODE+MIN_MAX, null);
        m_min=(int)stats.min;
        m_max=(int)stats.max;
        m_mode=stats.mode;
        
        for(i=m_min;i<=m_max;i++)H[i+5]=hist[i];
        
        // Busca el primer pic important.
        
        i=m_max;
        while(i>=m_min+5){
            if (i==m_mode) {
                    primer_pic=m_mode;
                    break;
            }else{
                // A peak needs more than 500 pixels and at least the count of every bin within
                // five; i-5 removes the shift.
                if (H[i]>500){   
                    if (H[i]>=H[i-1]&H[i]>=H[i-2]&H[i]>=H[i-3]&H[i]>=H[i-4]&H[i]>=H[i-5]&H[i]>=H[i+1]&H[i]>=H[i+2]&H[i]>=H[i+3]&H[i]>=H[i+4]&H[i]>=H[i+5]){
                    primer_pic=i-5;
                    break;
                    }
                }
            }
            i--;
        }
       
         // p_mode is the lowest-count bin below the peak, down to the mode or to m_min+5; with
         // ties, the strict > keeps the highest grey value.
         if (m_mode<primer_pic&m_mode<m_min+15){
             int j=9999999;
             for (i=primer_pic;i>m_mode;i--){
                 if (j>hist[i]) {
                     j=hist[i];
                     p_mode=i;
                 }
             }
         }   
         else{
            if (m_mode-m_min>5&m_mode>10){
                int j=9999999;
                for(i=primer_pic;i>m_min+4;i--){
                    if (j>hist[i]) {
                         j=hist[i];
                         p_mode=i;
                    }
                }
            }else p_mode=m_min+5;
        }
        
        i=m_min;
        while (i<m_max) {
            s=0.0;
            m=0.0;
            n=0;
            for(int j=i;j<=m_max;j++) {
		n=n+hist[j];
		m=m+j*hist[j];
    	    }
            m=m/n;
            
            for(int j=i;j<=m_max;j++)
                s=s+hist[j]*(j-m)*(j-m);
            
        
            s=s/n;
            
            // The Gaussian height is the count at the rounded mean; for example, m=100.4 reads
            // hist[100].
            mult=hist[(int)(m+.5)];
            J=0.0;
            for (int j=p_mode;j<=m_max;j++) {
		J = J + (gamma2(j) - hist[j]) * (gamma2(j) - hist[j]);
            }

            // J0 starts very large, so the first candidate is kept.
            if (J<J0){
                J0=J;
                threshold=i;
                m1=m;
                s1=s;
                mult1=mult;
            }
            
            i++;
        }
        m=m1;
        s=s1;
        mult=mult1;
     // The result comes from the best fit, not from i; for example, m=100, s=25 and alpha=3 give
     // 115. ip.threshold then sets pixels at or below it to 0 and the rest to 255.
     threshold = (int)(m +  alpha * Math.sqrt(s));
     ip.threshold(threshold);
     imp.show();
     imp.updateAndDraw();
    
    }

    public final double gamma2(int x){
      // Zero variance, a tail of a single grey value, returns 0 instead of dividing by zero.
      return s == 0.0 ? 0.0 : (mult * Math.exp(-(x-m)*(x-m)/(2*s)));
    }

    void showAbout() {
         IJ.showMessage("About Minimum_errorCell...",
         "This plug-in filter calculates the mixtureModeling of a 8-bit images.\n");
    }
}
