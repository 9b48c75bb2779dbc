package androidx.databinding;

/** The mapper DataBindingUtil loads, as the data binding processor would generate it. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new org.amnezia.awg.DataBinderMapperImpl());
    }
}
