/*
 * Converts purchase guides to and from JSON. Encode writes schema 1 when blocks are null and
 * schema 2 otherwise, and decode maps schema 1 back to null blocks. Decode bounds sizes, counts,
 * text and image dimensions, and throws on any breach rather than returning partial data.
 */
package com.jaldanor.app

import org.json.JSONArray
import org.json.JSONObject

object PurchaseGuideCodec {
    /**
     * A null purchase URL is written as JSON null rather than omitted, because decode lists
     * purchaseUrl as a required channel key. Nothing is validated here.
     */
    fun encode(g: PurchaseGuide): String = JSONObject().put("schemaVersion", if (g.blocks == null) 1 else 2)
        .put("revision", g.revision)
        .put("title", g.title)
        .put("intro", g.intro)
        .put("notice", g.notice)
        .put("instructions", JSONArray(g.instructions))
        .put("channels", JSONArray(g.channels.map { JSONObject().put("id", it.id).put("name", it.name).put("description", it.description).put("buttonText", it.buttonText).put("purchaseUrl", it.purchaseURL ?: JSONObject.NULL).put("enabled", it.enabled) })).also { root ->
            g.blocks?.let { source -> root.put("blocks", JSONArray(source.map { block -> when (block) {
                is GuideBlock.Heading -> JSONObject().put("type", "heading").put("text", block.text)
                is GuideBlock.Paragraph -> JSONObject().put("type", "paragraph").put("text", block.text)
                is GuideBlock.Picture -> JSONObject().put("type", "image").put("url", block.url).put("alt", block.alt).put("width", block.width).put("height", block.height)
            } })) }
        }.toString()

    fun decode(raw: String): PurchaseGuide {
        // The size limit counts UTF-8 bytes, so 65,536 bytes hold only about 21,845 CJK characters
        // at three bytes each.
        require(raw.toByteArray().size <= 65_536); val root=JSONObject(raw); val schema=root.integer("schemaVersion"); val keys=arrayOf("schemaVersion","revision","title","intro","channels","instructions","notice")
        // Revision must be positive, and the allowed key set gains blocks only for schema 2.
        require(schema in 1..2 && root.integer("revision")>0); root.exactFields(*(if (schema==2L) keys + "blocks" else keys))
        val channelsSource=root.getJSONArray("channels"); require(channelsSource.length()<=20)
        // Enabled channels need a purchase URL, and any URL that is present must pass the HTTPS
        // check. Ids are limited to letters, digits, dot, underscore and hyphen.
        val parsedChannels = mutableListOf<GuideChannel>(); for(i in 0 until channelsSource.length()){val o=channelsSource.getJSONObject(i); o.exactFields("id","name","description","buttonText","purchaseUrl","enabled"); require(Regex("[A-Za-z0-9._-]{1,64}").matches(o.text("id",1,64))); val enabled=o.get("enabled") as? Boolean ?: throw IllegalArgumentException("Invalid flag"); val purchase=if(o.isNull("purchaseUrl")) null else o.text("purchaseUrl",1,2048); require(purchase!=null||!enabled); require(purchase==null||CommercialLinks.isSafeHTTPS(purchase)); parsedChannels += GuideChannel(o.text("id",1,64),o.text("name",1,32),o.text("description",0,160),o.text("buttonText",1,32),purchase,enabled)}
        // Duplicate channel ids are rejected by comparing the size of the id set with the size of
        // the list.
        require(parsedChannels.map{it.id}.toSet().size==parsedChannels.size)
        // Instruction length counts code points, so an emoji stored as a surrogate pair counts
        // once.
        val instructionsSource=root.getJSONArray("instructions"); require(instructionsSource.length()<=6); val instructions = mutableListOf<String>(); for(i in 0 until instructionsSource.length()){val value=instructionsSource.get(i) as? String ?: throw IllegalArgumentException("Invalid instruction"); require(value.codePointCount(0,value.length) in 1..160); instructions += value}
        // For image bounds, 2000 × 20000 passes at exactly 40,000,000 pixels and a 10:1 ratio,
        // while 8192 × 4883 fails at 40,001,536 pixels. The URL may not contain spaces, control
        // characters, DEL or backslashes.
        val blocks = if (schema==1L) null else root.getJSONArray("blocks").let{source-> require(source.length() in 1..40); val parsed = mutableListOf<GuideBlock>(); for(i in 0 until source.length()){val o=source.getJSONObject(i); when(o.getString("type")){
            "heading" -> { o.exactFields("type","text"); parsed += GuideBlock.Heading(o.text("text",1,120)) }
            "paragraph" -> { o.exactFields("type","text"); parsed += GuideBlock.Paragraph(o.text("text",1,4000)) }
            "image" -> { o.exactFields("type","url","alt","width","height"); val url=o.text("url",1,2048); require(CommercialLinks.isSafeHTTPS(url) && url.none { it<=' ' || it=='\u007f' || it=='\\' }); val width=o.integer("width"); val height=o.integer("height"); require(width in 64..8_192 && height in 64..32_768 && width*height<=40_000_000L && height<=width*20L && width<=height*20L); parsed += GuideBlock.Picture(url,o.text("alt",1,160),width.toInt(),height.toInt()) }
            else -> throw IllegalArgumentException("Unknown guide block")
        } }; parsed }
        // A schema-2 guide must still offer something besides blocks: a non-blank intro or notice,
        // at least one instruction, or an enabled channel.
        return PurchaseGuide(root.integer("revision"), root.text("title",1,40), root.text("intro",0,500), parsedChannels, instructions, root.text("notice",0,500), blocks).also { guide -> require(blocks==null || guide.intro.isNotBlank() || guide.instructions.isNotEmpty() || guide.notice.isNotBlank() || parsedChannels.any{it.enabled}) }
    }
}
