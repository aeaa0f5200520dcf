/*
 * Stores Redis values as JavaBeans XML: serialize writes them with XMLEncoder, and deserialize
 * reads them back through hutool XmlUtil.
 */
package cn.renberio.common.redis.serializer;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.XmlUtil;

import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;
import org.xml.sax.InputSource;

/**
 * xml的序列化方式
 */
public class HutoolXmlSerializer implements RedisSerializer<Object> {
    @Override
    public byte[] serialize(Object o) throws SerializationException {
        // Null becomes an empty array, which deserialize turns back into null.
        if (o == null){
            return new byte[0];
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XMLEncoder xmlEncoder = new XMLEncoder(baos);
        xmlEncoder.writeObject(o);
        // Closing the encoder flushes it and writes the document end; reading baos before this
        // would yield incomplete XML.
        IoUtil.close(xmlEncoder);
        return baos.toByteArray();

    }

    @Override
    public Object deserialize(byte[] bytes) throws SerializationException {
        if (bytes == null || bytes.length == 0){
            return  null;
        }
        return XmlUtil.readObjectFromXml(new InputSource(new ByteArrayInputStream(bytes)));
    }
}
