/*
 * Converts JSON text into a Cppparseresult or into indented JSON for display. Each call builds its
 * own mapper that tolerates raw control characters. prettyPrint shows the parsed result
 * re-serialized, not the input text, while prettyPrintPlain formats any JSON.
 */
package de.quavatra.eticketinfo

import android.content.Context
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.IOException

class JsonTransformer {


    companion object {

        private fun buildMapper(): ObjectMapper {
            val mapper = jacksonObjectMapper()
            // Unescaped control characters, such as literal newlines inside string values, would
            // otherwise make parsing fail.
            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true)
            return mapper
        }



        fun transformToStructureNodeNameless(context: Context, jsondata: String) : Cppparseresult {
            val mapper = buildMapper()
            return try {
                mapper.readValue(jsondata, object : TypeReference<Cppparseresult>() {})
            } catch (e: IOException){
                // Malformed input yields an empty result instead of an exception, so callers
                // always get a value back.
                Cppparseresult(listOf(), listOf(), -1,  false)
            }
        }


        @Throws(JsonProcessingException::class)
        fun prettyPrint(context: Context, jsondata : String) : String {
            val mapper = buildMapper()
            val result = transformToStructureNodeNameless(context, jsondata)
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result)
        }

        fun prettyPrintPlain(context: Context, jsonData : String) : String {
            val mapper = buildMapper()

            // If parsing fails the raw string stays, and writing it produces one quoted JSON
            // string.
            var jsonObject: Any = jsonData

            try {
                jsonObject = mapper.readValue(jsonData, Any::class.java)
            }
            catch (e : Exception)
            {
                // not parseable: print the raw string instead
            }

            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonObject)
        }
    }
}
