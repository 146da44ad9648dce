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
        int end_ = end;

        if (i >= end_)
            return;

        // Two elements: swap if out of order
        if (i == end_ - 1)
        {
            if (items[i].rank(items[end_]) > 0)
            {
                Rankable tmp = items[i];
                items[i] = items[end_];
                items[end_] = tmp;
            }
            return;
        }

        // Quicksort with the middle element as pivot, parked at the end
        int mid = (i + end_) / 2;
        Rankable pivot = items[mid];
        items[mid] = items[end_];
        items[end_] = pivot;

        while (i < end_)
        {
            while (items[i].rank(pivot) <= 0 && i < end_)
                i++;
            while (pivot.rank(items[end_]) <= 0 && i < end_)
                end_--;

            if (i < end_)
            {
                Rankable tmp = items[i];
                items[i] = items[end_];
                items[end_] = tmp;
            }
        }

        items[end] = items[end_];
        items[end_] = pivot;
        sortRange(items, start, i - 1);
        sortRange(items, end_ + 1, end);
    }
}
