// Byte-level helpers for the stand-in server: solid-colour PNGs, multipart/form-data parsing,
// file-type sniffing, image sizes and serving bytes with Range support. Node's own modules only.
'use strict';
const zlib = require('zlib');

const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
  for (let k = 0; k < 8; k++) n = n & 1 ? 0xedb88320 ^ (n >>> 1) : n >>> 1;
  return n >>> 0;
});
function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}

/** A w x h PNG of one colour ("#RRGGBB"). */
function solidPng(w, h, hex) {
  const rgb = [1, 3, 5].map(i => parseInt(String(hex).slice(i, i + 2), 16) || 0);
  const row = Buffer.alloc(1 + w * 3); // filter byte 0, then RGB triples
  for (let x = 0; x < w; x++) row.set(rgb, 1 + x * 3);
  const raw = Buffer.concat(Array(h).fill(row));
  const chunk = (type, data) => {
    const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
    const out = Buffer.alloc(8 + data.length + 4);
    out.writeUInt32BE(data.length, 0);
    body.copy(out, 4);
    out.writeUInt32BE(crc32(body), 8 + data.length);
    return out;
  };
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(w, 0);
  ihdr.writeUInt32BE(h, 4);
  ihdr[8] = 8; // bit depth
  ihdr[9] = 2; // colour type: truecolour
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}

/** Parses a multipart/form-data body into { name: string | {filename, type, data} }. */
function parseMultipart(buf, contentType) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(contentType || '');
  if (!m) return null;
  const boundary = Buffer.from('--' + (m[1] || m[2]).trim());
  const fields = {};
  let pos = buf.indexOf(boundary);
  while (pos !== -1) {
    let start = pos + boundary.length;
    if (buf[start] === 45 && buf[start + 1] === 45) break; // closing "--"
    if (buf[start] === 13) start++; // the line break after the boundary (CRLF, or a bare LF)
    if (buf[start] === 10) start++;
    const next = buf.indexOf(boundary, start);
    if (next === -1) break;
    let end = next; // drop the line break that precedes the next boundary
    if (buf[end - 1] === 10) end--;
    if (buf[end - 1] === 13) end--;
    const part = buf.subarray(start, end);
    let split = part.indexOf('\r\n\r\n'), gap = 4;
    if (split === -1) { split = part.indexOf('\n\n'); gap = 2; }
    if (split !== -1) {
      const head = part.subarray(0, split).toString('utf8');
      const body = part.subarray(split + gap);
      const name = (/\bname="([^"]*)"/i.exec(head) || [])[1];
      const filename = (/\bfilename="([^"]*)"/i.exec(head) || [])[1];
      const type = ((/content-type:\s*([^\r\n;]+)/i.exec(head) || [])[1] || '').trim();
      if (name !== undefined) fields[name] = filename !== undefined ? { filename, type, data: Buffer.from(body) } : body.toString('utf8');
    }
    pos = next;
  }
  return fields;
}

const EXT_TYPES = {
  jpg: 'image/jpeg', jpeg: 'image/jpeg', png: 'image/png', gif: 'image/gif', webp: 'image/webp', heic: 'image/heic',
  mp4: 'video/mp4', '3gp': 'video/3gpp', webm: 'video/webm', mov: 'video/quicktime', mkv: 'video/x-matroska',
  mp3: 'audio/mpeg', m4a: 'audio/mp4', aac: 'audio/aac', ogg: 'audio/ogg', opus: 'audio/ogg', wav: 'audio/wav', amr: 'audio/amr',
  pdf: 'application/pdf', txt: 'text/plain', doc: 'application/msword', zip: 'application/zip',
  docx: 'application/vnd.openxmlformats-officedocument.wordprocessingml.document',
};

/** The MIME type from the bytes, then the declared type, then the file extension. */
function sniffType(data, declared, filename) {
  const s = (i, n) => data.subarray(i, i + n).toString('latin1');
  if (data[0] === 0x89 && s(1, 3) === 'PNG') return 'image/png';
  if (data[0] === 0xff && data[1] === 0xd8 && data[2] === 0xff) return 'image/jpeg';
  if (s(0, 4) === 'GIF8') return 'image/gif';
  if (s(0, 4) === 'RIFF' && s(8, 4) === 'WEBP') return 'image/webp';
  if (s(0, 4) === 'RIFF' && s(8, 4) === 'WAVE') return 'audio/wav';
  if (s(0, 4) === '%PDF') return 'application/pdf';
  if (s(0, 4) === 'OggS') return 'audio/ogg';
  if (s(0, 3) === 'ID3') return 'audio/mpeg';
  if (s(4, 4) === 'ftyp') {
    const brand = s(8, 4);
    if (/^M4A|^M4B/.test(brand)) return 'audio/mp4';
    if (/^3g/.test(brand)) return 'video/3gpp';
    if (/^qt/.test(brand)) return 'video/quicktime';
    if (/^hei|^mif1/.test(brand)) return 'image/heic';
    return 'video/mp4';
  }
  if (declared && declared !== 'application/octet-stream') return declared.toLowerCase();
  const ext = String(filename || '').split('.').pop().toLowerCase();
  return EXT_TYPES[ext] || 'application/octet-stream';
}

/** The app's media kinds: photo, video, audio, document (link objects are made elsewhere). */
function mediaTypeOf(mime) {
  if (mime.startsWith('image/')) return 'photo';
  if (mime.startsWith('video/')) return 'video';
  if (mime.startsWith('audio/')) return 'audio';
  return 'document';
}

/** {width, height} of a PNG, GIF or JPEG, or null. */
function imageSize(data) {
  try {
    if (data[0] === 0x89 && data.toString('latin1', 1, 4) === 'PNG') return { width: data.readUInt32BE(16), height: data.readUInt32BE(20) };
    if (data.toString('latin1', 0, 4) === 'GIF8') return { width: data.readUInt16LE(6), height: data.readUInt16LE(8) };
    if (data[0] === 0xff && data[1] === 0xd8) {
      let i = 2;
      while (i + 9 < data.length) {
        if (data[i] !== 0xff) { i++; continue; }
        const marker = data[i + 1];
        if (marker === 0xd8 || marker === 0x01 || (marker >= 0xd0 && marker <= 0xd7)) { i += 2; continue; }
        if (marker >= 0xc0 && marker <= 0xcf && ![0xc4, 0xc8, 0xcc].includes(marker)) {
          return { width: data.readUInt16BE(i + 7), height: data.readUInt16BE(i + 5) };
        }
        i += 2 + data.readUInt16BE(i + 2);
      }
    }
  } catch (e) { /* truncated file: no size */ }
  return null;
}

/** Writes bytes, honouring a single "Range: bytes=a-b" request (video players ask for ranges). */
function sendBytes(req, res, data, type, headers = {}) {
  const base = { 'Content-Type': type, 'Accept-Ranges': 'bytes', 'Cache-Control': 'public, max-age=3600', ...headers };
  const r = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  if (r && (r[1] || r[2])) {
    let start = r[1] ? Number(r[1]) : Math.max(0, data.length - Number(r[2]));
    let end = r[1] && r[2] ? Math.min(Number(r[2]), data.length - 1) : data.length - 1;
    if (start >= data.length || start > end) {
      res.writeHead(416, { 'Content-Range': `bytes */${data.length}` });
      return res.end();
    }
    res.writeHead(206, { ...base, 'Content-Range': `bytes ${start}-${end}/${data.length}`, 'Content-Length': end - start + 1 });
    return res.end(req.method === 'HEAD' ? undefined : data.subarray(start, end + 1));
  }
  res.writeHead(200, { ...base, 'Content-Length': data.length });
  res.end(req.method === 'HEAD' ? undefined : data);
}

module.exports = { solidPng, parseMultipart, sniffType, mediaTypeOf, imageSize, sendBytes };
