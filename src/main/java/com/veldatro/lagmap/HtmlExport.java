/*
 * Turns the sampling results held in LagMap into one standalone HTML report and saves it in a
 * folder named after the mod id. build reads the ranked chunk list and the window totals, writes
 * each chunk as a JSON object and the window as a meta object, then puts both into a fixed page
 * template. The template's inline script draws one canvas per dimension and a table of the first
 * 200 chunks. Every time goes through LagMap.msPerTick, so values are average milliseconds per
 * sampled tick, and all are 0 when no tick was counted. The export reads whatever LagMap holds at
 * call time.
 */
package com.veldatro.lagmap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/**
 * Writes the heatmap as one self-contained HTML file: a top-down canvas per dimension plus a sorted
 * table with top types per chunk, and inspection tooltips.
 * No JS libraries, no external assets.
 */
public final class HtmlExport {

    private HtmlExport() {}

    /** @return the path of the written file, {@code lagfinder/lagfinder-yyyyMMdd-HHmmss.html} */
    public static Path write() throws IOException {
        // The folder is relative to the process working directory; createDirectories does nothing
        // when it already exists.
        Path dir = Paths.get(LagMap.MOD_ID);
        Files.createDirectories(dir);
        // The stamp has one-second resolution, so two exports in the same second get the same
        // name, and writeString with no options then overwrites the earlier file.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path file = dir.resolve(LagMap.MOD_ID + "-" + stamp + ".html");
        Files.writeString(file, build(), StandardCharsets.UTF_8);
        return file;
    }

    static String build() {
        // ranked is sorted by total nanoseconds, largest first, so DATA is hottest first; the
        // page's rank column and its 200-row cut depend on that order.
        List<ChunkStat> ranked = LagMap.ranked();
        // Wall time per sampled tick; the page divides each chunk's ms by it for "% of tick". For
        // example, a 2 ms chunk in a 40 ms average tick gives 5%, the "warm" threshold.
        double avgTickMs = LagMap.msPerTick(LagMap.sampleTickNanosTotal);

        StringBuilder data = new StringBuilder();
        data.append('[');
        int n = 0;
        for (ChunkStat c : ranked) {
            // The comma goes before every element except the first, which keeps the array literal
            // valid.
            if (n++ > 0) data.append(',');
            // A chunk whose dimension index has no level is labelled "?" rather than dropped.
            ServerLevel lvl = LagMap.dimByIndex(c.dim);
            String dim = lvl == null ? "?" : Compat.dimId(lvl);
            StringBuilder types = new StringBuilder();
            types.append('[');
            int t = 0;
            // Only the five largest per-type totals, each also averaged per tick; ChunkStat stops
            // adding new types after 48.
            for (Map.Entry<String, Long> e : c.topTypes(5)) {
                if (t++ > 0) types.append(',');
                types.append(String.format(Locale.ROOT, "[\"%s\",%.3f]", esc(e.getKey()), LagMap.msPerTick(e.getValue())));
            }
            types.append(']');
            // Locale.ROOT keeps the decimal point a dot on any server locale; a comma decimal
            // separator would split numbers inside the array. n is integer division guarded
            // against zero ticks: 250 block-entity ticks over 100 sampled ticks gives 2, dropping
            // the fraction.
            data.append(String.format(Locale.ROOT,
                    "{\"d\":\"%s\",\"x\":%d,\"z\":%d,\"ms\":%.3f,\"be\":%.3f,\"en\":%.3f,"
                            + "\"bt\":%.3f,\"rt\":%.3f,\"n\":%d,\"t\":%s}",
                    esc(dim), c.cx, c.cz, LagMap.msPerTick(c.totalNanos()),
                    LagMap.msPerTick(c.blockEntityNanos), LagMap.msPerTick(c.entityNanos),
                    LagMap.msPerTick(c.blockTickNanos), LagMap.msPerTick(c.chunkTickNanos),
                    c.blockEntityTicks / Math.max(1, LagMap.sampleTicks), types));
        }
        data.append(']');

        // seconds comes from the measured duration, so 30250 ms prints as 30.3. attributedMs only
        // covers time recorded against chunks, so it can sit below avgTickMs.
        String meta = String.format(Locale.ROOT,
                "{\"ticks\":%d,\"seconds\":%.1f,\"avgTickMs\":%.2f,\"attributedMs\":%.2f,"
                        + "\"chunks\":%d,\"version\":\"%s\"}",
                LagMap.sampleTicks, LagMap.lastSampleDurationMs / 1000.0, avgTickMs,
                LagMap.msPerTick(LagMap.attributedNanos()), ranked.size(), LagMap.VERSION);

        // Plain text substitution into the template: META goes in first, then DATA.
        return TEMPLATE.replace("__META__", meta).replace("__DATA__", data.toString());
    }

    /** Minimal JSON string escaping: quote and backslash only. */
    static String esc(String s) {
        // Backslashes must be doubled before quotes are escaped; in the other order the backslash
        // added for each quote would be doubled too. For example, a"b becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * In the script, colour is logarithmic in ms/max: t = log1p(50·v/max)/log1p(50), with hue
     * going from 60 to 0 and lightness from 8% to 60%. Cell size is clamped to 3–14 px so each map
     * is at most about 900 px wide. Table rows are hot at 20% of a tick or more and warm at 5% or
     * more.
     */
    private static final String TEMPLATE = """
            <!doctype html><html><head><meta charset="utf-8"><title>LagFinder report</title>
            <style>
            body{font:14px system-ui,sans-serif;margin:24px;background:#111;color:#eee}
            h1{margin:0 0 4px} .m{color:#aaa;margin-bottom:16px}
            .dim{margin:18px 0 6px;font-weight:600} canvas{background:#161616;border:1px solid #333;image-rendering:pixelated}
            table{border-collapse:collapse;margin-top:16px;width:100%} th,td{padding:4px 8px;border-bottom:1px solid #2a2a2a;text-align:left;font-variant-numeric:tabular-nums}
            th{color:#bbb} td.n{text-align:right} .hot{color:#ff5a5a} .warm{color:#ffb347} .tip{position:fixed;pointer-events:none;background:#000c;padding:6px 8px;border-radius:4px;display:none}
            </style></head><body>
            <h1>LagFinder</h1><div class="m" id="meta"></div><div id="maps"></div>
            <table><thead><tr><th>#</th><th>dimension</th><th>chunk</th><th class="n">ms/tick</th><th class="n">% of tick</th><th class="n">block ent.</th><th class="n">entities</th><th class="n">block ticks</th><th class="n">random</th><th>top types (ms/tick)</th></tr></thead><tbody id="rows"></tbody></table>
            <div class="tip" id="tip"></div>
            <script>
            const META=__META__, DATA=__DATA__;
            document.getElementById('meta').textContent=`${META.ticks} ticks sampled over ${META.seconds}s · average tick ${META.avgTickMs} ms · ${META.attributedMs} ms/tick attributed to ${META.chunks} chunks · LagFinder ${META.version}`;
            const byDim={}; for(const c of DATA){(byDim[c.d]??=[]).push(c)}
            const max=Math.max(1e-6,...DATA.map(c=>c.ms));
            function col(v){const t=Math.log1p(v/max*50)/Math.log1p(50);const h=60-60*t;return `hsl(${h} 90% ${8+52*t}%)`}
            const tip=document.getElementById('tip');
            for(const [d,cs] of Object.entries(byDim)){
              const xs=cs.map(c=>c.x),zs=cs.map(c=>c.z);const x0=Math.min(...xs),x1=Math.max(...xs),z0=Math.min(...zs),z1=Math.max(...zs);
              const cell=Math.max(3,Math.min(14,Math.floor(900/(x1-x0+1))));
              const cv=document.createElement('canvas');cv.width=(x1-x0+1)*cell;cv.height=(z1-z0+1)*cell;
              const g=cv.getContext('2d');for(const c of cs){g.fillStyle=col(c.ms);g.fillRect((c.x-x0)*cell,(c.z-z0)*cell,cell,cell)}
              const h=document.createElement('div');h.className='dim';h.textContent=`${d}  (chunks ${x0}..${x1} × ${z0}..${z1}, 1 cell = 1 chunk)`;
              document.getElementById('maps').append(h,cv);
              cv.onmousemove=e=>{const r=cv.getBoundingClientRect();const cx=Math.floor((e.clientX-r.left)/cell)+x0,cz=Math.floor((e.clientY-r.top)/cell)+z0;
                const c=cs.find(q=>q.x===cx&&q.z===cz);if(!c){tip.style.display='none';return}
                tip.style.display='block';tip.style.left=(e.clientX+12)+'px';tip.style.top=(e.clientY+12)+'px';
                tip.textContent=`chunk [${cx}, ${cz}] · ${c.ms.toFixed(2)} ms/tick · ${c.t.map(t=>t[0]+' '+t[1].toFixed(2)).join(', ')}`};
              cv.onmouseleave=()=>tip.style.display='none';
            }
            const tb=document.getElementById('rows');
            DATA.slice(0,200).forEach((c,i)=>{const pct=META.avgTickMs>0?100*c.ms/META.avgTickMs:0;const tr=document.createElement('tr');
              tr.className=pct>=20?'hot':pct>=5?'warm':'';
              tr.innerHTML=`<td>${i+1}</td><td>${c.d}</td><td>[${c.x}, ${c.z}] (blocks ${c.x*16}, ${c.z*16})</td><td class="n">${c.ms.toFixed(2)}</td><td class="n">${pct.toFixed(1)}%</td><td class="n">${c.be.toFixed(2)}</td><td class="n">${c.en.toFixed(2)}</td><td class="n">${c.bt.toFixed(2)}</td><td class="n">${c.rt.toFixed(2)}</td><td>${c.t.map(t=>t[0].replace('minecraft:','')+' '+t[1].toFixed(2)).join(', ')}</td>`;
              tb.append(tr)});
            </script></body></html>
            """;
}
