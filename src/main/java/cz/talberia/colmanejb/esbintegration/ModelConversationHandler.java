/*
 * Converts objects between model types by looking up converter classes registered per pair of
 * source and destination class. The constructor scans the class loader for classes annotated with
 * ModelConverter and records, for each declared source and destination pair, the first converter
 * class found. convert picks the converter by the exact runtime class of the source and the target
 * class, creates it on first use and reuses it from a cache.
 */
package cz.talberia.colmanejb.esbintegration;

import com.google.common.collect.Maps;

import cz.talberia.colmanejb.esbintegration.converter.InterfaceConverter;
import cz.talberia.colmanejb.esbintegration.converter.ModelConverter;

import hu.appello.webdp.util.Assert;
import hu.appello.webdp.util.BeanUtils;
import hu.appello.webdp.util.ScannerUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;

/**
 * Service jejiz ulohou je konverze interniho modelu na externi. 
 *
 */
@Stateless
public class ModelConversationHandler {

	/**
	 * Built in the static initializer, so the scan runs once at class initialisation and
	 * getInstance shares that registry.
	 */
	private static final ModelConversationHandler INSTANCE;
	
	static{
		INSTANCE = new ModelConversationHandler();
	}
	
	public static ModelConversationHandler getInstance(){
		return INSTANCE;
	}
	
    /**
     * Outer key is the source class, inner key the destination class, value the converter class to
     * instantiate.
     */
    private final Map<Class<?>, Map<Class<?>,Class<? extends InterfaceConverter<?,?>>>> converters = Maps.newHashMap();

    /**
     * Synchronized so concurrent first uses of one converter class create and cache a single
     * instance.
     */
    private synchronized InterfaceConverter getConverter(final Class<? extends InterfaceConverter<?, ?>> type){
        InterfaceConverter converter;
        if(converterCache.containsKey(type)){
            converter = converterCache.get(type);
        }else {
            converter = BeanUtils.instantiate(type);
            converterCache.put(type, converter);
        }
        return converter;
    }

    private final Map<Class<?>,InterfaceConverter> converterCache = Maps.newHashMap();

    /**
     * Field initializers run before this body, so both maps exist when setConverters fills them.
     */
    public ModelConversationHandler() {
        setConverters();
    }

    @SuppressWarnings("unchecked")
	public <T> T convert(final Object object, final Class<T> destinationClass) {
        InterfaceConverter converter = null;
        // Lookup uses the exact runtime class with no superclass or interface fallback, so a
        // subclass of a registered source finds no converter unless registered itself.
        Map<Class<?>,Class<? extends InterfaceConverter<?, ?>>> classConverters = converters.get(object.getClass());
        if(classConverters != null){
            Class<? extends InterfaceConverter<?, ?>> converterClass = classConverters.get(destinationClass);
            if(converterClass != null){
                converter = getConverter(converterClass);
            }
        }
        Assert.notNull(converter,"Converter not found for type source: " + object.getClass().getName() + "  destination: " + destinationClass.getName());
        return (T) converter.convert(object);
    }

    @SuppressWarnings("unchecked")
	public void convert(final Object sourceObject, final Object targetObject) {
        InterfaceConverter converter = null;
        Map<Class<?>,Class<? extends InterfaceConverter<?, ?>>> classConverters = converters.get(sourceObject.getClass());
        if(classConverters != null){
            // The destination is the target's runtime class, and the converter fills the given
            // target instead of creating one.
            Class<? extends InterfaceConverter<?, ?>> converterClass = classConverters.get(targetObject.getClass());
            if(converterClass != null){
                converter = getConverter(converterClass);
            }
        }
        Assert.notNull(converter,"Converter not found for type source: " + sourceObject.getClass().getName() + "  destination: " + targetObject.getClass().getName());
        converter.convert(sourceObject, targetObject);
    }

    public void setConverters(){
        List<Class<?>> converterClasses = ScannerUtils.getClassesWithAnnotation(ModelConverter.class, ModelConversationHandler.class.getClassLoader());
        for (Class<?> clazz : converterClasses) {
            ModelConverter model = clazz.getAnnotation(ModelConverter.class);
            Class<?> sourceClass = model.sourceClass();
            Class<?> destinationClass = model.destinationClass();
            if(converters.get(sourceClass) == null){
                converters.put(sourceClass,new HashMap<Class<?>, Class<? extends InterfaceConverter<?, ?>>>());
            }
            // If two converters declare the same pair, the one the scan returns first wins and
            // later ones are ignored.
            if(converters.get(sourceClass).get(destinationClass) == null){
                converters.get(sourceClass).put(destinationClass, (Class<? extends InterfaceConverter<?, ?>>) clazz);
            }
        }
    }

}
