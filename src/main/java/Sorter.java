/**
 * Quicksort for Rankable arrays.
 */
public final class Sorter
{
    private Sorter() { }

    // sort entire array
    public static void sort(Rankable[] items)
    {
        sortRange(items, 0, items.length - 1);
    }

    // sort subrange [start, end]
    public static void sortRange(Rankable[] items, int start, int end)
    {
        int i = start;
        int j = end;

        if (i >= j)
            return;

        // Two elements: swap if out of order
        if (i == j - 1)
        {
            if (items[i].rank(items[j]) > 0)
            {
                Rankable tmp = items[i];
                items[i] = items[j];
                items[j] = tmp;
            }
            return;
        }

        // Quicksort with the middle element as pivot, parked at the end
        int mid = (i + j) / 2;
        Rankable pivot = items[mid];
        items[mid] = items[j];
        items[j] = pivot;

        while (i < j)
        {
            while (items[i].rank(pivot) <= 0 && i < j)
                i++;
            while (pivot.rank(items[j]) <= 0 && i < j)
                j--;

            if (i < j)
            {
                Rankable tmp = items[i];
                items[i] = items[j];
                items[j] = tmp;
            }
        }

        items[end] = items[j];
        items[j] = pivot;
        sortRange(items, start, i - 1);
        sortRange(items, j + 1, end);
    }
}
