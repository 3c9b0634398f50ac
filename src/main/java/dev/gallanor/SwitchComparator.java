package dev.gallanor;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

/** Several comparators in one class, chosen by {@code kind}. */
public final class SwitchComparator implements Comparator {
    public final int kind;

    public SwitchComparator(int k) {
        this.kind = k;
    }

    /**
     * Raw Comparator: if kind and the element type disagree, the casts throw ClassCastException.
     */
    @Override public final int compare(Object a, Object b) {
        switch (kind) {
            // Kind 0 orders repack's long[] pairs by element 1, the local header offset;
            // Long.compare cannot overflow as a subtraction could.
            case 0: return Long.compare(((long[]) a)[1], ((long[]) b)[1]);
            case 1: return Crashes.$r8$lambda$5ftKTR_1bcVSZWJrjRiaBecNkJo((Crashes.Report) a, (Crashes.Report) b);
            case 2: return Device.$r8$lambda$geC_1Mrw45aNV42lZbQPQgsWbQ8((File) a, (File) b);
            case 3: return MemoryWatch.$r8$lambda$3Z7jBNHraiAM4UFuX861YmcxRcw((Map.Entry) a, (Map.Entry) b);
            case 4: return MemoryWatch.$r8$lambda$bzxAF5ruaz1HPrzUB_UmVkyacks((Map.Entry) a, (Map.Entry) b);
            case 5: return MemoryWatch.$r8$lambda$kxurHemWK_OOg91FKrQt9Y_PHDc((Map.Entry) a, (Map.Entry) b);
            case 6: return MemoryWatch.$r8$lambda$OpReoI5erDT2d5BBpkKDdn9loK8((Object[]) a, (Object[]) b);
            case 7: return MemoryWatch.$r8$lambda$sEcJZScFuGdDkWurrob4x4NEYjc((Map.Entry) a, (Map.Entry) b);
            // Any kind above 7 uses this last method.
            default: return MemoryWatch.$r8$lambda$huaJ9a8p35Hf56upjJjRDw7GGAk((Map.Entry) a, (Map.Entry) b);
        }
    }
}
