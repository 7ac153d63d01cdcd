"""Writes the tests' tiny llama-architecture GGUF model (v3): fixed random F32 weights, byte vocabulary.

Usage: python3 tiny_model.py <out.gguf>
"""
import random
import struct
import sys
from array import array

EMBD, FF, BLOCKS, HEADS, CTX = 32, 64, 2, 2, 32768
TOKENS = ["<unk>", "<s>", "</s>"] + ["<0x%02X>" % b for b in range(256)] + ["\u2581"]
TYPES = [2, 3, 3] + [6] * 256 + [1]


def string(s):
    data = s.encode()
    return struct.pack("<Q", len(data)) + data


def kv(key, kind, value):
    fmt = {4: "<I", 6: "<f", 7: "<?"}
    if kind == 8:
        body = string(value)
    elif kind == 9:
        elem, items = value
        body = struct.pack("<IQ", elem, len(items))
        body += b"".join(string(i) if elem == 8 else struct.pack(fmt.get(elem, "<i"), i) for i in items)
    else:
        body = struct.pack(fmt[kind], value)
    return string(key) + struct.pack("<I", kind) + body


meta = [kv("general.architecture", 8, "llama"), kv("llama.context_length", 4, CTX),
        kv("llama.embedding_length", 4, EMBD), kv("llama.block_count", 4, BLOCKS),
        kv("llama.feed_forward_length", 4, FF), kv("llama.attention.head_count", 4, HEADS),
        kv("llama.attention.head_count_kv", 4, HEADS), kv("llama.rope.dimension_count", 4, EMBD // HEADS),
        kv("llama.attention.layer_norm_rms_epsilon", 6, 1e-5), kv("tokenizer.ggml.model", 8, "llama"),
        kv("tokenizer.ggml.tokens", 9, (8, TOKENS)), kv("tokenizer.ggml.scores", 9, (6, [0.0] * len(TOKENS))),
        kv("tokenizer.ggml.token_type", 9, (5, TYPES)), kv("tokenizer.ggml.bos_token_id", 4, 1),
        kv("tokenizer.ggml.eos_token_id", 4, 2), kv("tokenizer.ggml.unknown_token_id", 4, 0),
        kv("tokenizer.ggml.add_space_prefix", 7, False)]

rng = random.Random(7)
tensors = [("token_embd.weight", (EMBD, len(TOKENS)), 1.0), ("output_norm.weight", (EMBD,), None),
           ("output.weight", (EMBD, len(TOKENS)), 1.0)]
for b in range(BLOCKS):
    p = "blk.%d." % b
    tensors += [(p + "attn_norm.weight", (EMBD,), None), (p + "ffn_norm.weight", (EMBD,), None)]
    tensors += [(p + n + ".weight", (EMBD, EMBD), 0.2) for n in ("attn_q", "attn_k", "attn_v", "attn_output")]
    tensors += [(p + n + ".weight", (EMBD, FF), 0.2) for n in ("ffn_gate", "ffn_up")]
    tensors += [(p + "ffn_down.weight", (FF, EMBD), 0.2)]

infos, data = b"", b""
for name, shape, scale in tensors:
    count = shape[0] * (shape[1] if len(shape) > 1 else 1)
    values = array("f", [1.0] * count if scale is None else [rng.uniform(-scale, scale) for _ in range(count)])
    if name == "output.weight":
        values[:3 * EMBD] = array("f", [0.0] * 3 * EMBD)  # the special tokens never win a sample
    infos += string(name) + struct.pack("<I", len(shape)) + b"".join(struct.pack("<Q", d) for d in shape)
    infos += struct.pack("<IQ", 0, len(data))
    data += values.tobytes() + b"\0" * (-len(values.tobytes()) % 32)

head = b"GGUF" + struct.pack("<IQQ", 3, len(tensors), len(meta)) + b"".join(meta) + infos
with open(sys.argv[1], "wb") as out:
    out.write(head + b"\0" * (-len(head) % 32) + data)
