# Copy template of the source slaves (read from their working folder). SrcSideSlave fills SRC_DIR,
# DST_DIR and COMMA_STRING_FILE_NAMES from each task; REPLACE_COPY_STEP in the slave config picks the
# copy step: copyLocal writes into a folder, copyRemote streams to the destination slaves at DST_DIR.
noVerify=1
REPLACE_COPY_STEP=copyLocal

step1=reader
reader.class=com.aliyun.nas.producer.CommaStringReader
reader.CommaStringReader.filenames=COMMA_STRING_FILE_NAMES

step2=REPLACE_COPY_STEP
copyLocal.class=com.aliyun.nas.consumer.ConsumerSet
copyLocal.ConsumerSet.threads=4
copyLocal.ConsumerSet.realConsumer=com.aliyun.nas.consumer.copier.FileCopierSameAttr
copyLocal.FileCopierSameAttr.srcDir=SRC_DIR
copyLocal.FileCopierSameAttr.dstDir=DST_DIR
copyRemote.class=com.aliyun.nas.consumer.ConsumerSet
copyRemote.ConsumerSet.threads=2
copyRemote.ConsumerSet.realConsumer=com.aliyun.nas.consumer.copier.SocketWriter
copyRemote.SocketWriter.srcDir=SRC_DIR
copyRemote.SocketWriter.socketAddrs=DST_DIR
