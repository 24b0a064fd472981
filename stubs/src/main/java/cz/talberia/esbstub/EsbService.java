package cz.talberia.esbstub;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the ESB stand-in (stubs/): what the stand-in services share, their records and paging
 * (page numbers start at 0; no paging gives every row).
 */
abstract class EsbService {

    static EsbRecords records() {
        return EsbStandIn.records();
    }

    static <T> List<T> page(List<T> all, Integer pageNumber, Integer pageSize) {
        if (pageSize == null || pageSize < 1) {
            return all;
        }
        int from = Math.min(all.size(), (pageNumber == null ? 0 : pageNumber) * pageSize);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize)));
    }

    static boolean lastPage(int total, Integer pageNumber, Integer pageSize) {
        return pageSize == null || pageSize < 1 || ((pageNumber == null ? 0 : pageNumber) + 1) * pageSize >= total;
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
