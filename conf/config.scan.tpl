# Scan template of the source master (read from its working folder). SrcSideMaster fills SRC_DIR,
# DST_DIRS and VERIFY_DST_DIR; REPLACE_SCAN_VERIFY in the master config picks the verify step:
# verifyDir checks against a destination folder, verifyFile against a meta file.
noVerify=1
REPLACE_SCAN_VERIFY=verifyDir

step1=lister
lister.class=com.aliyun.nas.producer.NasFileNameLister
lister.NasFileNameLister.rootPath=SRC_DIR
lister.NasFileNameLister.threads=4

step2=meta
meta.class=com.aliyun.nas.consumer.ConsumerSet
meta.ConsumerSet.threads=4
meta.ConsumerSet.realConsumer=com.aliyun.nas.consumer.meta.BasicMetaGetter
meta.BasicMetaGetter.rootDir=SRC_DIR

step3=REPLACE_SCAN_VERIFY
verifyDir.class=com.aliyun.nas.consumer.ConsumerSet
verifyDir.ConsumerSet.threads=4
verifyDir.ConsumerSet.realConsumer=com.aliyun.nas.consumer.meta.BasicMetaVerifier
verifyDir.BasicMetaVerifier.rootDir=VERIFY_DST_DIR
verifyFile.class=com.aliyun.nas.consumer.meta.BasicMetaVerifierFromFile
verifyFile.BasicMetaVerifierFromFile.filename=VERIFY_DST_DIR

step4=size
size.class=com.aliyun.nas.consumer.ConsumerSet
size.ConsumerSet.threads=4
size.ConsumerSet.realConsumer=com.aliyun.nas.consumer.meta.FileSizeGetter
size.FileSizeGetter.rootDir=SRC_DIR

step5=tasks
tasks.class=com.aliyun.nas.distri.task.TaskManager
tasks.TaskManager.srcDir=SRC_DIR
tasks.TaskManager.dstDirs=DST_DIRS
tasks.TaskManager.batchFNs=1000
tasks.TaskManager.batchMBs=1024
