/**
 * Sorts an int array ascending in place by recursive quicksort, using each range's last element as
 * pivot; Label3D18C_ uses it to bring the smallest neighbour label first.
 */
public class QuickSort {
    private static long comparisons = 0;
    private static long exchanges = 0;

    /**
     * Only the first size elements are sorted.
     */
    public static void quicksort( int[] a , int size) {
        quicksort( a , 0 , size-1);
    }

    public static void quicksort( int[] a, int lo, int hi ) {
        if ( hi <= lo ) return;

        int k=partition(a,lo,hi);
        quicksort(a,lo,k-1);
        quicksort(a,k+1,hi);
    }

    public static int partition(int[] a,int lo, int hi){
        // i scans upward and is stopped by the pivot a[hi]; j scans downward and is stopped at lo.
        // When they cross, the pivot is swapped to i, its final place.
        int i=lo-1;
        int j=hi;
        
        while (true){
            while(less(a[++i],a[hi]));
            {
                while (less(a[hi], a[--j]))
                    if (j == lo) break;
                if ( i >= j) break;
                exch(a,i,j);
            }
        }
        exch(a,i,hi);
        return i;

    }
    
    public static boolean less(int x, int y) {
        comparisons++;
        return (x < y);
    }

    static void exch(int[] a,int i, int j) {
        exchanges++;
        int swap = a[i];
        a[i] = a[j];
        a[j] = swap;
    }
}
