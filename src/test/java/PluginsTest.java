/*
 * JUnit tests that run six ImageJ plugins by class name on small synthetic stacks and images, then
 * check voxel values, new windows, printed text and error messages. Each test builds its input
 * with stack or IJ.createImage, calls run, and reads results with voxel or WindowManager.
 * clearError and closeImages reset ImageJ state that persists between tests, namely the last error
 * message and the open images.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.process.ImageProcessor;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs each plugin through ImageJ's plugin runner, as its menu command does
    (no ImageJ window is open, so messages and the log go to standard output). */
public class PluginsTest {

    /** Runs className on imp with the dialog values as macro options; returns what it printed. */
    static String run(ImagePlus imp, String className, String arg, String options) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The original stream is restored in the finally block, so a failing plugin cannot leave
        // System.out redirected for later tests.
        PrintStream stdout = System.out;
        // Autoflush ensures everything printed has reached the buffer before toString reads it.
        System.setOut(new PrintStream(out, true));
        try {
            // GenericDialog reads macro options only on a thread named "Run$_..."
            Thread thread = new Thread(() -> {
                Macro.setOptions(options);
                IJ.runPlugIn(imp, className, arg);
            }, "Run$_" + className);
            thread.start();
            // After the 60-second timeout, join returns even if the plugin is still running, and
            // the test checks whatever it has printed so far; an exception thrown inside the
            // thread is not rethrown here.
            thread.join(60000);
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    /**
     * Builds a black 10x10x3 stack. Each row is {x, y, z, value} with a zero-based z, and a later
     * row at the same coordinate overwrites an earlier one.
     */
    static ImagePlus stack(int bitDepth, int[][] voxels) {
        ImageStack stack = ImageStack.create(10, 10, 3, bitDepth);
        for (int[] v : voxels)
            stack.setVoxel(v[0], v[1], v[2], v[3]);
        return new ImagePlus("stack", stack);
    }

    static int voxel(ImagePlus imp, int x, int y, int z) {
        // getVoxel returns a float, so the cast truncates it.
        return (int)imp.getStack().getVoxel(x, y, z);
    }

    @Before
    public void clearError() {
        // The result is discarded; the call is made before each test so that refusals reads only a
        // message produced by its own runs.
        IJ.getErrorMessage();
    }

    @After
    public void closeImages() {
        int[] ids = WindowManager.getIDList();
        if (ids != null)
            for (int id : ids) {
                ImagePlus imp = WindowManager.getImage(id);
                // Clearing changes lets close proceed without a save prompt.
                imp.changes = false;
                imp.close();
            }
    }

    @Test
    public void label3DGivesEachObjectOneLabel() throws Exception {
        // A is face-connected and B is two face neighbours. The last pair shares only an edge,
        // (5,5,0) to (6,5,1), so it forms one object only under 18-connectivity.
        ImagePlus imp = stack(8, new int[][] {
            {1, 1, 0, 255}, {2, 1, 0, 255}, {1, 1, 1, 255},   // object A
            {8, 8, 2, 255}, {8, 7, 2, 255},                  // object B
            {5, 5, 0, 255}, {6, 5, 1, 255}});                // touch along an edge only
        run(imp, "Label3D18C_", "", "");
        ImagePlus labels = WindowManager.getImage("Label 3D");
        assertEquals(16, labels.getBitDepth());
        assertEquals(3, labels.getStackSize());
        int a = voxel(labels, 1, 1, 0), b = voxel(labels, 8, 8, 2), pair = voxel(labels, 5, 5, 0);
        assertEquals(a, voxel(labels, 2, 1, 0));
        assertEquals(a, voxel(labels, 1, 1, 1));
        assertEquals(b, voxel(labels, 8, 7, 2));
        assertEquals(pair, voxel(labels, 6, 5, 1));
        // For positive labels, a product of 6 together with a sum of 6 leaves only {1,2,3}, which
        // also rules out any label being 0.
        assertEquals(6, a * b * pair);                      // 1, 2 and 3 in some order
        assertEquals(6, a + b + pair);
        assertEquals(0, voxel(labels, 5, 5, 1));
        assertEquals(0, voxel(labels, 0, 0, 2));
        labels.close();

        // one object whose branches meet after a branch's label was joined to a smaller one
        int[][] branches = {{2, 0, 0, 255}, {0, 2, 0, 255}, {2, 2, 0, 255}, {3, 2, 0, 255},
            {1, 3, 0, 255}, {1, 0, 1, 255}, {0, 1, 1, 255}, {3, 2, 1, 255}};
        // Every voxel here connects to the rest, so a single label 1 shows that merged branches
        // end with the smallest label.
        run(stack(8, branches), "Label3D18C_", "", "");
        labels = WindowManager.getImage("Label 3D");
        for (int[] v : branches)
            assertEquals(1, voxel(labels, v[0], v[1], v[2]));
    }

    @Test
    public void dilationGrowsAVoxelToItsSixNeighbours() throws Exception {
        ImagePlus imp = stack(8, new int[][] {{5, 5, 1, 255}});
        run(imp, "Dilation3D6C_", "", "");
        // Expected output is the centre plus its four in-plane neighbours and the voxels directly
        // above and below, which lie on slices 1 and 3.
        ImagePlus expected = stack(8, new int[][] {{5, 5, 0, 255}, {5, 5, 2, 255}, {5, 5, 1, 255},
            {4, 5, 1, 255}, {6, 5, 1, 255}, {5, 4, 1, 255}, {5, 6, 1, 255}});
        // getPixels takes a one-based slice index, so z from 1 to 3 covers the whole stack.
        for (int z = 1; z <= 3; z++)
            assertArrayEquals("slice " + z, (byte[])expected.getStack().getPixels(z), (byte[])imp.getStack().getPixels(z));
    }

    @Test
    public void erosionKeepsFirstSliceVoxelWithWhiteFaceNeighbours() throws Exception {
        // (5,5,0) has all four in-plane neighbours white and white above, while the slice below
        // lies outside the stack.
        ImagePlus imp = stack(8, new int[][] {
            {5, 5, 0, 255}, {4, 5, 0, 255}, {6, 5, 0, 255}, {5, 4, 0, 255}, {5, 6, 0, 255},
            {5, 5, 1, 255}});                                // (5,4) of slice 2, diagonal to it, is black
        run(imp, "Erosion3D6C_", "", "");
        assertEquals(255, voxel(imp, 5, 5, 0));
        assertEquals(0, voxel(imp, 4, 5, 0));                // (3,5) beside it is black
    }

    @Test
    public void volumeFilterClearsSmallObjectsAndRenumbers() throws Exception {
        ImagePlus imp = stack(16, new int[][] {
            {0, 0, 0, 1}, {1, 0, 0, 1}, {2, 0, 0, 1}, {3, 0, 0, 1},
            {5, 5, 1, 2},
            {0, 9, 2, 3}, {1, 9, 2, 3}, {2, 9, 2, 3}, {3, 9, 2, 3}, {4, 9, 2, 3}});
        // Label 1 has 4 voxels, label 2 has 1 and label 3 has 5. The minimum of 3 removes label 2,
        // so label 3 is expected to become 2.
        String log = run(imp, "VolumeFilter_", "", "minimum=3 maximum=99999");
        assertEquals(1, voxel(imp, 3, 0, 0));
        assertEquals(0, voxel(imp, 5, 5, 1));
        assertEquals(2, voxel(imp, 4, 9, 2));
        assertTrue(log, log.contains("Number of cells: 2"));
    }

    @Test
    public void minimumErrorThresholdsBrightSquare() throws Exception {
        ImageProcessor ip = IJ.createImage("cells", "8-bit black", 100, 100, 1).getProcessor();
        // The fixed seed makes the noisy background, about 30 plus or minus 4, the same on every
        // run.
        Random random = new Random(1);
        for (int i = 0; i < 100 * 100; i++)
            ip.set(i, (int)Math.round(30 + 4 * random.nextGaussian()));
        ip.setRoi(40, 40, 20, 20);
        ip.setValue(200);
        // The bright square covers 20 x 20 = 400 pixels at 200, which the binary result must keep
        // exactly as 255.
        ip.fill();
        ImagePlus imp = new ImagePlus("cells", ip);
        run(imp, "Minimum_errorCell", "", "standard_deviations=3");
        int[] histogram = imp.getProcessor().getHistogram();
        assertEquals(400, histogram[255]);
        assertEquals(100 * 100 - 400, histogram[0]);
        assertEquals(255, imp.getProcessor().get(50, 50));
    }

    @Test
    public void spotFilterReplacesLoneBrightPixels() throws Exception {
        for (int replace : new int[] {-1, 7}) {
            ImagePlus imp = IJ.createImage("spots", "8-bit black", 9, 9, 1);
            imp.getProcessor().set(4, 4, 250);
            imp.getProcessor().set(1, 1, 150);
            run(imp, "Spot_filter", "", "window=3 threshold=200 percentage=0.66 replace=" + replace);
            // With replace=-1 the expected value is the 3x3 mean around (4,4), where only that
            // pixel is non-zero: 250 / 9 = 27 in integer division. The pixel at (1,1), at 150, is
            // below threshold 200 and is kept.
            assertEquals(replace == -1 ? 250 / 9 : replace, imp.getProcessor().get(4, 4));
            assertEquals(150, imp.getProcessor().get(1, 1));
        }
    }

    @Test
    public void aboutShowsItsBoxAndLeavesTheImage() throws Exception {
        for (String plugin : new String[] {"Minimum_errorCell", "Spot_filter", "Erosion3D6C_",
                "Dilation3D6C_", "Label3D18C_", "VolumeFilter_"}) {
            ImagePlus imp = stack(8, new int[][] {{5, 5, 1, 255}});
            byte[] before = ((byte[])imp.getStack().getPixels(2)).clone();
            // "about" is passed both as the argument and as the macro options.
            String shown = run(imp, plugin, "about", "about");
            assertTrue(plugin + ": " + shown, shown.startsWith("This plug-in"));
            assertArrayEquals(plugin, before, (byte[])imp.getStack().getPixels(2));
            // A null ID list means the plugin opened no image.
            assertNull(plugin, WindowManager.getIDList());
        }
    }

    @Test
    public void refusals() throws Exception {
        for (String plugin : new String[] {"Label3D18C_", "Erosion3D6C_", "Dilation3D6C_"}) {
            // The value 100 makes the image non-binary.
            ImagePlus grey = stack(8, new int[][] {{5, 5, 0, 255}, {6, 5, 0, 100}});
            run(grey, plugin, "", "");
            assertTrue(plugin, IJ.getErrorMessage().contains("binary"));
            assertEquals(plugin, 255, voxel(grey, 5, 5, 0));
            assertEquals(plugin, 0, voxel(grey, 4, 5, 0));
        }
        assertNull(WindowManager.getImage("Label 3D"));

        // A single-slice image checks the stack requirement of the labeller.
        ImagePlus single = IJ.createImage("single", "8-bit black", 10, 10, 1);
        run(single, "Label3D18C_", "", "");
        assertTrue(IJ.getErrorMessage().contains("requires a stack"));
        assertNull(WindowManager.getImage("Label 3D"));
    }
}
